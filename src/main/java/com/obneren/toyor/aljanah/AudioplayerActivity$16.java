package com.obneren.toyor.aljanah;

/**
 * Passes a successful load of audioItem on to onItemLoaded.
 */
final class AudioplayerActivity$16 implements ItemLoader.LoadListener{
	final AudioItem audioItem;

	AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioitem)
	{
		outer = activity;
        audioItem = audioitem;
	}

    final AudioplayerActivity outer;

    @Override
    public final  void onLoaded(DownloadResult  result)
    {
        outer.onItemLoaded(audioItem, result);
    }

    @Override
    public final  void onError(String  msg, int  errCatId)
    {
        // Only error categories -3 and -1 keep their message; other categories are dropped.
        if(errCatId == -3 || errCatId == -1)
            outer.loadErrorMessage = msg;
    }
}
