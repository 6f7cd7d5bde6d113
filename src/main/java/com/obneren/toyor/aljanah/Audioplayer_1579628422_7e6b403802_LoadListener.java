/*
 * Forwards the outcome of one item load to this screen: a result goes to onItemLoaded with the
 * captured item, and a qualifying error message lands in errorMessage for getLoadMessage.
 */
package com.obneren.toyor.aljanah;

/**
 * Passes one item's audio request outcome back to the player.
 */
final class Audioplayer_1579628422_7e6b403802_LoadListener implements ItemLoader.LoadListener
  {
    final Audioplayer_1579628422_7e6b403802 player;
    /**
     * Captured at creation, so the result stays tied to its own item.
     */
    final AudioItem item;

    Audioplayer_1579628422_7e6b403802_LoadListener(Audioplayer_1579628422_7e6b403802 activity, AudioItem audioItem)
    {
       super();
       player = activity;
       item = audioItem;
     }

    @Override
    public final void onLoaded(DownloadResult response)
    {
        player.onItemLoaded(item, response);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message as errorMessage; other codes are ignored.
        if ((-3 == code) || (-1 == code))
            player.errorMessage = message;
    }

}
