/*
 * Bridges one item load back to its player activity, pairing a successful result with the captured
 * item and keeping the message of selected failures.
 */
package com.obneren.toyor.aljanah;

final class Audioplayer_1579628274_51d11322f5_LoadListener
  implements ItemLoader.LoadListener
{
  final Audioplayer_1579628274_51d11322f5 activity;
  /**
   * Fixed at construction, so a late result is still paired with the item its load began for.
   */
  final AudioItem item;
  
  Audioplayer_1579628274_51d11322f5_LoadListener(Audioplayer_1579628274_51d11322f5 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Passes the result on together with the item this listener was created for.
   */
  @Override
  public final void onLoaded(DownloadResult result)
  {
    this.activity.onItemLoaded(this.item, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 replace lastLoadMessage; all other codes are ignored.
    if ((code == -3) || (code == -1)) {
      this.activity.lastLoadMessage = message;
    }
  }
}
