package com.obneren.toyor.aljanah;

/*package*/ final class Audioplayer_1579628492_9564182173$18
  implements Runnable
{

    /*package*/ Audioplayer_1579628492_9564182173$18(Audioplayer_1579628492_9564182173 audioplayer, AudioItem audioitem) {
        // Fallback that shows dialog 2 with only the title and path, and empty artist, album, year
        // and comment.
        player = audioplayer;
        kickoffItem = audioitem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer_1579628492_9564182173.access$5300(player);
        // Called here before the fields are set; $17 calls it after setting itemInfoRequested.
        Audioplayer_1579628492_9564182173.access$5500(player);
        player.infoTitle = kickoffItem.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoPath = kickoffItem.path;
        Audioplayer_1579628492_9564182173.access$5100(player);
        player.itemInfoRequested = true;
        player.showDialog(2);
    }

    final Audioplayer_1579628492_9564182173 player;
    final AudioItem kickoffItem;
}
