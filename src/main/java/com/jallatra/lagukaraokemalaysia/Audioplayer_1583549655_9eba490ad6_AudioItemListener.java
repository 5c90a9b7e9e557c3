/*
 * Passes one audio item's file-resolver callbacks back to its Audioplayer_1583549655_9eba490ad6
 * object: a result goes with the item to the static applyFileResult, and an error may set
 * errorMessage.
 */
package com.jallatra.lagukaraokemalaysia;

final class Audioplayer_1583549655_9eba490ad6_AudioItemListener
	implements FileResolver.FileResultListener
{
	final Audioplayer_1583549655_9eba490ad6 outer;
	final AudioItem item;
	
	Audioplayer_1583549655_9eba490ad6_AudioItemListener(Audioplayer_1583549655_9eba490ad6 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(FileResult fileResult)
	{
		Audioplayer_1583549655_9eba490ad6.applyFileResult(outer, item, fileResult);
	}
	
	@Override
    public final void onError(String error, int internalErrNum)
    {
        // Only these two error codes keep their message
        if (internalErrNum == -3 ||
            internalErrNum == FileResolver.LOCATION_DOWNLOADING)
        {
            // For any other error code nothing is stored, so errorMessage keeps its earlier value.
            outer.errorMessage =
                error;
        }
    }
}
