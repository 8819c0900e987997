package com.ixlerel.dev500880.app739913;

/**
 * Shows the info dialog with only title and source, leaving the tag fields empty.
 */
final class Audioplayer_1589478444_627c3997f7$18
    implements Runnable
{

    Audioplayer_1589478444_627c3997f7$18(Audioplayer_1589478444_627c3997f7 this$0, AudioItem audioitem)
    {
        outer = this$0;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1589478444_627c3997f7.access$5300(outer);
        Audioplayer_1589478444_627c3997f7.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoSource = item.source;
        Audioplayer_1589478444_627c3997f7.access$5100(outer);
        outer.showingTrackInfo = true;
        // The fields are set before dialog 2 is shown so it does not show the previous track.
        outer.showDialog(2);
    }

    private final Audioplayer_1589478444_627c3997f7 outer;
    private final AudioItem item;
}
