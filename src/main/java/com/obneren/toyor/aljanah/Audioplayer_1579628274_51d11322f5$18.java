package com.obneren.toyor.aljanah;

final class Audioplayer_1579628274_51d11322f5$18
  implements Runnable
{
  final Audioplayer_1579628274_51d11322f5 activity;
  final AudioItem item;
  
  Audioplayer_1579628274_51d11322f5$18(Audioplayer_1579628274_51d11322f5 paramAudioplayer_1579628274_51d11322f5, AudioItem paramAudioItem)
  {
    this.activity = paramAudioplayer_1579628274_51d11322f5;
    this.item = paramAudioItem;
  }
  
  /**
   * Fallback with no track info. It fills the same fields as the null-info case, but calls
   * access$5500 before setting them instead of after.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audioplayer_1579628274_51d11322f5.access$5300(this.activity);
    Audioplayer_1579628274_51d11322f5.access$5500(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    Audioplayer_1579628274_51d11322f5.access$5100(this.activity);
    this.activity.infoDialogPending = true;
    this.activity.showDialog(2);
  }
}
