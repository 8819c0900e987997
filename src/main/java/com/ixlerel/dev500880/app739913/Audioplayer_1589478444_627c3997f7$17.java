package com.ixlerel.dev500880.app739913;

/**
 * Shows the info dialog for one item once its tags are read.
 */
final class Audioplayer_1589478444_627c3997f7$17
    implements TagCallback
{

    Audioplayer_1589478444_627c3997f7$17(Audioplayer_1589478444_627c3997f7 this$0, AudioItem audioitem)
    {
        outer = this$0;
        item = audioitem;
    }

    @Override
    public final void onTags(TrackTags tracktags)
    {
        outer.removeDialog(3);
        Audioplayer_1589478444_627c3997f7.access$5300(outer);
        outer.infoTitle = item.title;
        // With no tags, artist, album and genre are cleared so values from an earlier track are
        // not shown.
        if (tracktags != null)
        {
            outer.infoArtist = tracktags.artist;
            outer.infoAlbum = tracktags.album;
            outer.infoGenre = tracktags.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoSource = item.source;
        Audioplayer_1589478444_627c3997f7.access$5100(outer);
        outer.showingTrackInfo = true;
        Audioplayer_1589478444_627c3997f7.access$5500(outer);
        // Dialog 3 is removed first and the fields are filled before dialog 2 is shown, so it
        // opens with this track's data.
        outer.showDialog(2);
    }

    private final Audioplayer_1589478444_627c3997f7 outer;
    private final AudioItem item;
}
