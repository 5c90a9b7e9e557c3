package com.jallatra.lagukaraokemalaysia;

/**
 * The app's activity under another name, kept for its helpers (its _AudioItemListener,
 * _TrackInfoCallback, _TrackInfoApplyTask and _TrackInfoFailureTask): its fields and static
 * methods do their work through Audioplayer_1583550478_d9625ed7b5.
 */
public class Audioplayer_1583549655_9eba490ad6 extends Audioplayer_1583550478_d9625ed7b5 {
	String propertiesTitle;
	String propertiesArtist;
	String propertiesAlbum;
	String propertiesGenre;
	String propertiesComment;
	String propertiesUrl;
	boolean showingProperties;
	String errorMessage;

	static void applyFileResult(Audioplayer_1583549655_9eba490ad6 outer, AudioItem item, FileResult fileResult) {
		outer.openAudioItem(item, fileResult);
	}

	static void resetDisplay(Audioplayer_1583549655_9eba490ad6 outer) {
		outer.cancelTrackInfoRequest();
	}

	static void updateTrackFields(Audioplayer_1583549655_9eba490ad6 outer) {
		outer.infoTitle = outer.propertiesTitle;
		outer.infoArtist = outer.propertiesArtist;
		outer.infoAlbum = outer.propertiesAlbum;
		outer.infoYear = "";
		outer.infoComment = outer.propertiesComment;
		outer.infoLocation = outer.propertiesUrl;
		outer.updateTrackInfo();
	}

	static void updateDisplay(Audioplayer_1583549655_9eba490ad6 outer) {
		outer.resetTrackInfoViews();
	}
}
