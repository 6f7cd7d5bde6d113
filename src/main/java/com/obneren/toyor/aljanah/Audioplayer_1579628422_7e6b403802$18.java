package com.obneren.toyor.aljanah;

final class Audioplayer_1579628422_7e6b403802$18 implements Runnable
  {
    final Audioplayer_1579628422_7e6b403802 player;
    final AudioItem item;

    Audioplayer_1579628422_7e6b403802$18(Audioplayer_1579628422_7e6b403802 activity, AudioItem audioItem)
    {
       super();
       player = activity;
       item = audioItem;
     }

    @Override
    public final void run()
    {
            player.removeDialog(3);
            Audioplayer_1579628422_7e6b403802.access$5300(player);
            Audioplayer_1579628422_7e6b403802.access$5500(player);
            player.infoTitle = item.title;
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
            player.infoComment = "";
            player.infoPath = item.path;
            Audioplayer_1579628422_7e6b403802.access$5100(player);
            player.infoReady = true;
            player.showDialog(2);
    }

}
