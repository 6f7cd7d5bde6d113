/*
 * Forwards ItemLoader results for one AudioItem to the activity: a load goes to onItemLoaded with
 * that item, and for result codes -3 and -1 the failing filename is stored in errorFileName, while
 * other codes are ignored.
 */
package com.obneren.toyor.aljanah;

final class ItemLoadListener
  implements ItemLoader.LoadListener
{
  final Audioplayer_1579628200_e828b9962a activity;
  final AudioItem item;

  ItemLoadListener(Audioplayer_1579628200_e828b9962a activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(DownloadResult loadedItem) {
    this.activity.onItemLoaded(this.item, loadedItem);
  }

  @Override
  public final void onError(String filename, int resultCode) {
    if ((resultCode == -3) || 
      (resultCode == -1))
    {
      this.activity.errorFileName = filename;
    }
  }
}
