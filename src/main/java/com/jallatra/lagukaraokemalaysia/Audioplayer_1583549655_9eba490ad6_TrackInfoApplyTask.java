/*
 * A Runnable that fills the outer activity's properties fields from one AudioItem. It first closes
 * dialog 3 and cancels any pending track-info request. It then copies the properties into the info
 * fields, resets the info views and shows dialog 2.
 */
package com.jallatra.lagukaraokemalaysia;

/**
 * Fallback with no details: only title and URL are filled and the other fields are cleared.
 */
final class Audioplayer_1583549655_9eba490ad6_TrackInfoApplyTask
	implements Runnable
{
	final Audioplayer_1583549655_9eba490ad6 outer;
	final AudioItem item;
	
	Audioplayer_1583549655_9eba490ad6_TrackInfoApplyTask(Audioplayer_1583549655_9eba490ad6 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 before the properties dialog is shown.
		outer.removeDialog(3);
		Audioplayer_1583549655_9eba490ad6.resetDisplay(outer);
		outer.propertiesTitle =
			item.title;

		outer.propertiesArtist =
			"";
		outer.propertiesAlbum =
			"";
		outer.propertiesGenre =
			"";

		outer.propertiesComment =
			"";

		outer.propertiesUrl =
			item.url;
		// Must come after the assignments above, because updateTrackFields copies these properties
		// fields into the info fields.
		Audioplayer_1583549655_9eba490ad6.updateTrackFields(outer);

		outer.showingProperties =
			true;
		Audioplayer_1583549655_9eba490ad6.updateDisplay(outer);
		outer.showDialog(2);
	}
}
