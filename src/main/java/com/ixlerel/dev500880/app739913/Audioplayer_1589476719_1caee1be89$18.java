package com.ixlerel.dev500880.app739913;

/**
 * Fallback used when no track info is available. It fills the player from the item alone, with
 * empty artist, album, genre and lyrics.
 */
final class Audioplayer_1589476719_1caee1be89$18 implements Runnable {
    final Audioplayer_1589476719_1caee1be89 audioplayer;
    final AudioItem item;

    Audioplayer_1589476719_1caee1be89$18(Audioplayer_1589476719_1caee1be89 audioplayer, AudioItem item) 
    {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same sequence as the result listener with a null result, except that the loading
        // indicator is dismissed earlier.
        audioplayer.removeDialog(3);
        Audioplayer_1589476719_1caee1be89.clearPlayback(audioplayer);
        Audioplayer_1589476719_1caee1be89.dismissLoading(audioplayer);
        audioplayer.title = item.title;
        audioplayer.artist = "";
        audioplayer.album = "";
        audioplayer.genre = "";
        audioplayer.lyrics = "";
        audioplayer.coverUrl = item.coverUrl;
        Audioplayer_1589476719_1caee1be89.updateInfoFields(audioplayer);
        audioplayer.infoLoaded = true;
        audioplayer.showDialog(2);
    }
}
