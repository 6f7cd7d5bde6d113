/*
 * Adapts ItemLoader's callbacks for one AudioItem to the base player. A load goes to onItemLoaded
 * with that item, and an error may set loadErrorMessage, which getLoadMessage returns and
 * updateViews shows.
 */
package com.obneren.toyor.aljanah;

/**
 * Passes a successful load of audioItem on to onItemLoaded.
 */
final class AudioplayerLoadListener implements ItemLoader.LoadListener{
	final AudioItem audioItem;

	AudioplayerLoadListener(AudioplayerActivity activity, AudioItem audioitem)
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
