package com.jallatra.lagukaraokemalaysia;

/**
 * The app's activity under another name, kept for its helpers (its _AudioItemListener,
 * _TrackInfoCallback, _TrackInfoApplyTask and _TrackInfoFailureTask): its fields and static
 * methods do their work through Audioplayer_1583550478_d9625ed7b5.
 */
public class Audioplayer_1583549825_7670ce0f96 extends Audioplayer_1583550478_d9625ed7b5 {
	String failedFileName;
	String trackFileName;
	String trackTitle;
	String trackArtist;
	String trackWriter;
	String trackAlbum;
	String trackLocation;
	boolean trackInfoLoaded;

	static void applyFileResult(Audioplayer_1583549825_7670ce0f96 owner, AudioItem item, FileResult fileResult) {
		owner.openAudioItem(item, fileResult);
	}

	static void resetDisplay(Audioplayer_1583549825_7670ce0f96 owner) {
		owner.cancelTrackInfoRequest();
	}

	static void updateTrackFields(Audioplayer_1583549825_7670ce0f96 owner) {
		owner.infoTitle = owner.trackTitle;
		owner.infoArtist = owner.trackArtist;
		owner.infoAlbum = owner.trackAlbum;
		owner.infoYear = "";
		owner.infoComment = owner.trackWriter;
		owner.infoLocation = owner.trackLocation;
		owner.updateTrackInfo();
	}

	static void updateDisplay(Audioplayer_1583549825_7670ce0f96 owner) {
		owner.resetTrackInfoViews();
	}
}
