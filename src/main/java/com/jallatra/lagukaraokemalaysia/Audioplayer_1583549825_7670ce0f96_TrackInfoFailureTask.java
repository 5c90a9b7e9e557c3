/*
 * A Runnable that reports a failed track-info read: it removes the owner's dialog 3, then shows
 * the unable_to_get_track_info string as a long toast.
 */
package com.jallatra.lagukaraokemalaysia;

import android.widget.Toast;

final class Audioplayer_1583549825_7670ce0f96_TrackInfoFailureTask implements Runnable
{
	final Audioplayer_1583549825_7670ce0f96 owner;

	Audioplayer_1583549825_7670ce0f96_TrackInfoFailureTask(Audioplayer_1583549825_7670ce0f96 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dismisses dialog 3 first, then shows a long toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
