package com.obneren.toyor.aljanah;

final class Audioplayer_1579628274_51d11322f5_LoadListener
  implements ItemLoader.LoadListener
{
  final Audioplayer_1579628274_51d11322f5 activity;
  final AudioItem item;
  
  Audioplayer_1579628274_51d11322f5_LoadListener(Audioplayer_1579628274_51d11322f5 paramAudioplayer_1579628274_51d11322f5, AudioItem paramAudioItem)
  {
    this.activity = paramAudioplayer_1579628274_51d11322f5;
    this.item = paramAudioItem;
  }
  
  /**
   * Passes the result on together with the item this listener was created for.
   */
  @Override
  public final void onLoaded(DownloadResult paramDownloadResult)
  {
    this.activity.onItemLoaded(this.item, paramDownloadResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 replace lastLoadMessage; all other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.activity.lastLoadMessage = paramString;
    }
  }
}
