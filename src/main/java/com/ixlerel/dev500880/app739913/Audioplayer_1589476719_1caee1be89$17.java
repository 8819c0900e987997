package com.ixlerel.dev500880.app739913;

/**
 * Fills the player's info fields for an item once the track lookup returns, then shows dialog 2.
 */
final class Audioplayer_1589476719_1caee1be89$17 implements ResultListener {
    final Audioplayer_1589476719_1caee1be89 audioplayer;
    final AudioItem item;

    Audioplayer_1589476719_1caee1be89$17(Audioplayer_1589476719_1caee1be89 audioplayer, AudioItem item) 
    {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        // Closes dialog 3 and clears playback before the fields are replaced.
        audioplayer.removeDialog(3);
        Audioplayer_1589476719_1caee1be89.clearPlayback(audioplayer);
        audioplayer.title = item.title;
        // A null lookup result leaves artist, album and genre empty rather than null. Title and
        // cover always come from the item.
        if(trackinfo != null)
        {
            audioplayer.artist = trackinfo.artist;
            audioplayer.album = trackinfo.album;
            audioplayer.genre = trackinfo.genre;
        } else
        {
            audioplayer.artist = "";
            audioplayer.album = "";
            audioplayer.genre = "";
        }
        audioplayer.lyrics = "";
        audioplayer.coverUrl = item.coverUrl;
        Audioplayer_1589476719_1caee1be89.updateInfoFields(audioplayer);
        // The fields are filled before the info is marked loaded and dialog 2 is shown.
        audioplayer.infoLoaded = true;
        Audioplayer_1589476719_1caee1be89.dismissLoading(audioplayer);
        audioplayer.showDialog(2);
    }
}
