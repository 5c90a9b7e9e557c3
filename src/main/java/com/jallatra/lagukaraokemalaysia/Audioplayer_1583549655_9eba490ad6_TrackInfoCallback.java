/*
 * Handles a track-details reply for one audio item: it removes dialog 3, resets the outer display,
 * fills the properties fields from the item and the details, then marks properties as showing,
 * refreshes the display and shows dialog 2.
 */
package com.jallatra.lagukaraokemalaysia;

final class Audioplayer_1583549655_9eba490ad6_TrackInfoCallback
	implements DialogCallback
{
	final Audioplayer_1583549655_9eba490ad6 outer;
	final AudioItem item;
	
	Audioplayer_1583549655_9eba490ad6_TrackInfoCallback(Audioplayer_1583549655_9eba490ad6 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails details)
	{
		outer.removeDialog(3);
		Audioplayer_1583549655_9eba490ad6.resetDisplay(outer);
		outer.propertiesTitle =
			item.title;
		if (details != null)
		{
			outer.propertiesArtist =
				details.artist;
			outer.propertiesAlbum =
				details.album;
			outer.propertiesGenre =
				details.genre;
		}
		else
		{
			// With no details, the artist, album and genre fields are set to empty strings so
			// values from an earlier track are overwritten.
			outer.propertiesArtist =
				"";
			outer.propertiesAlbum =
				"";
			outer.propertiesGenre =
				"";
		}
		outer.propertiesComment =
			"";
		outer.propertiesUrl =
			item.url;
		Audioplayer_1583549655_9eba490ad6.updateTrackFields(outer);

		outer.showingProperties =
			true;
		Audioplayer_1583549655_9eba490ad6.updateDisplay(outer);
		outer.showDialog(2);
	}
}
