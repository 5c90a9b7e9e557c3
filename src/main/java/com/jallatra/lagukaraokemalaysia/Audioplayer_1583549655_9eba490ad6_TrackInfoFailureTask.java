/*
 * Runs when track info cannot be fetched: it removes dialog 3 on the outer object and shows a long
 * toast with the unable_to_get_track_info string.
 */
package com.jallatra.lagukaraokemalaysia;

import android.widget.Toast;

final class Audioplayer_1583549655_9eba490ad6_TrackInfoFailureTask
	implements Runnable
{
	final Audioplayer_1583549655_9eba490ad6 outer;
	
	Audioplayer_1583549655_9eba490ad6_TrackInfoFailureTask(Audioplayer_1583549655_9eba490ad6 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
	}
}
