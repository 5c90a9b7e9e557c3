package com.jallatra.lagukaraokemalaysia;

/**
 * Same outcome as Audioplayer_1583549825_7670ce0f96_TrackInfoCallback when no details are
 * available: every text field is blank, and only the filename and location come from the item.
 */
final class Audioplayer_1583549825_7670ce0f96_TrackInfoApplyTask implements Runnable
{
	final Audioplayer_1583549825_7670ce0f96 owner;
	final AudioItem audioItem;

	Audioplayer_1583549825_7670ce0f96_TrackInfoApplyTask(Audioplayer_1583549825_7670ce0f96 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audioplayer_1583549825_7670ce0f96.resetDisplay(owner);
		owner.trackFileName = this.audioItem.fileName;
		owner.trackTitle = "";
		owner.trackArtist = "";
		owner.trackWriter = "";
		owner.trackAlbum = "";
		owner.trackLocation = this.audioItem.location;
		Audioplayer_1583549825_7670ce0f96.updateTrackFields(owner);
		owner.trackInfoLoaded = true;
		Audioplayer_1583549825_7670ce0f96.updateDisplay(owner);
		owner.showDialog(2);
	}
}
