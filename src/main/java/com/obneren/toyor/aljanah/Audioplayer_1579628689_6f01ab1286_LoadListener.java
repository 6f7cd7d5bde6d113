/*
 * Relays one item load to this screen: results go to onItemLoaded, and messages from errors coded
 * -3 or -1 go to lastLoadMessage, which getLoadMessage returns.
 */
package com.obneren.toyor.aljanah;

/**
 * Keeps the activity and the item the load was started for, so the result is passed on together
 * with that same item.
 */
final class Audioplayer_1579628689_6f01ab1286_LoadListener implements ItemLoader.LoadListener {
  final Audioplayer_1579628689_6f01ab1286 activity;
  final AudioItem item;

	Audioplayer_1579628689_6f01ab1286_LoadListener(Audioplayer_1579628689_6f01ab1286 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(DownloadResult result)
  {
    this.activity.onItemLoaded(this.item, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // only these codes keep the message
    if (code == -3 || code == -1)
    {
      // Overwrites any earlier message; other codes leave the previous one in place.
      this.activity.lastLoadMessage = message;
    }
  }
}
