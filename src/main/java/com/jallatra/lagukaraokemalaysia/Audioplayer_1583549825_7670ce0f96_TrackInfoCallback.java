/*
 * Fills the owner's track fields when track details arrive for one audio item, then swaps dialog 3
 * for dialog 2. Title, artist and writer come from the details, or are blank when none are given.
 * Album is always blank, and filename and location come from the item. trackInfoLoaded is set
 * after updateTrackFields and before updateDisplay.
 */
package com.jallatra.lagukaraokemalaysia;

final class Audioplayer_1583549825_7670ce0f96_TrackInfoCallback implements DialogCallback
{
	final Audioplayer_1583549825_7670ce0f96 owner;
	final AudioItem audioItem;

	Audioplayer_1583549825_7670ce0f96_TrackInfoCallback(Audioplayer_1583549825_7670ce0f96 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackDetails trackDetails)
	{
		owner.removeDialog(3);
		Audioplayer_1583549825_7670ce0f96.resetDisplay(owner);
		owner.trackFileName = this.audioItem.fileName;
		if (trackDetails != null)
		{
			owner.trackTitle = trackDetails.title;
			owner.trackArtist = trackDetails.artist;
			owner.trackWriter = trackDetails.writer;
		}
		else
		{
			owner.trackTitle = "";
			owner.trackArtist = "";
			owner.trackWriter = "";
		}
		owner.trackAlbum = "";
		owner.trackLocation = this.audioItem.location;
		Audioplayer_1583549825_7670ce0f96.updateTrackFields(owner);
		owner.trackInfoLoaded = true;
		Audioplayer_1583549825_7670ce0f96.updateDisplay(owner);
		owner.showDialog(2);
	}
}
