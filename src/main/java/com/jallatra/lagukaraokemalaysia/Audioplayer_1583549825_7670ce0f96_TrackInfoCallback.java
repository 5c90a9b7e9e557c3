package com.jallatra.lagukaraokemalaysia;

/**
 * Fills the owner's track fields from the details that arrived for one item, then shows dialog 2.
 */
final class Audioplayer_1583549825_7670ce0f96_TrackInfoCallback implements DialogCallback
{
	final Audioplayer_1583549825_7670ce0f96 owner;
	final AudioItem audioItem;

	Audioplayer_1583549825_7670ce0f96_TrackInfoCallback(Audioplayer_1583549825_7670ce0f96 audioplayer_1583549825_7670ce0f96, AudioItem audioItem)
	{
		owner = audioplayer_1583549825_7670ce0f96;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackDetails trackDetails)
	{
		owner.removeDialog(3);
		Audioplayer_1583549825_7670ce0f96.access$5300(owner);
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
		// Album is always blank, whatever the details hold.
		owner.trackAlbum = "";
		owner.trackLocation = this.audioItem.location;
		Audioplayer_1583549825_7670ce0f96.access$5100(owner);
		// Set after all fields are filled so dialog 2 sees complete data.
		owner.trackInfoLoaded = true;
		Audioplayer_1583549825_7670ce0f96.access$5500(owner);
		owner.showDialog(2);
	}
}
