package com.jallatra.lagukaraokemalaysia;

/**
 * Passes the fetch outcome for one item back to its owner.
 */
final class Audioplayer_1583549825_7670ce0f96_AudioItemListener implements FileResolver.FileResultListener
{
	final Audioplayer_1583549825_7670ce0f96 owner;
	final AudioItem audioItem;

	Audioplayer_1583549825_7670ce0f96_AudioItemListener(Audioplayer_1583549825_7670ce0f96 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(FileResult fileResult)
	{
		Audioplayer_1583549825_7670ce0f96.applyFileResult(owner, this.audioItem, fileResult);
	}

	@Override
	public final void onError(String filename, int errorCode)
	{
		// Only error codes -3 and LOCATION_DOWNLOADING record the failed filename on the owner.
		// Any other code is ignored here.
		if (errorCode == -3 || errorCode == FileResolver.LOCATION_DOWNLOADING)
		{
			owner.failedFileName = filename;
		}
	}
}
