package com.ixlerel.dev500880.app739913;

/**
 * Download callback tied to one player and one item. It forwards metadata to the player and
 * records the file path on selected statuses.
 */
final class Audioplayer_1589476719_1caee1be89$16 implements Downloader.Callback {
    final Audioplayer_1589476719_1caee1be89 audioplayer;
    final AudioItem item;

    Audioplayer_1589476719_1caee1be89$16(Audioplayer_1589476719_1caee1be89 audioplayer, AudioItem item) 
    {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onMetadata(LookupResult lookupresult)
    {
        Audioplayer_1589476719_1caee1be89.applyMetadata(audioplayer, item, lookupresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only statuses -3 and -1 store the reported path as the player's file path.
        if(i == -3 || i == -1)
        {
            audioplayer.filePath = s;
        }
    }
}
