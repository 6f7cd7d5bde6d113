/*
 * Relays one item load to this screen, passing the result on with the captured item and keeping
 * the message of errors coded -3 or -1 in errorMessage.
 */
package com.obneren.toyor.aljanah;

final class Audioplayer_1579628775_4ca494d23b_LoadListener implements ItemLoader.LoadListener {
  final Audioplayer_1579628775_4ca494d23b outer;
  /**
   * Fixed for the listener's whole life.
   */
  final AudioItem item;

  Audioplayer_1579628775_4ca494d23b_LoadListener(Audioplayer_1579628775_4ca494d23b outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onLoaded(DownloadResult loadedItem) {
    outer.onItemLoaded(item, loadedItem);
  }

  @Override
  public final void onError(String msg, int code)
  {
    // Only codes -3 and -1 record the message; every other code is ignored.
    if (code == -3 || code == -1) {
      outer.errorMessage = msg;
    }
  }
}
