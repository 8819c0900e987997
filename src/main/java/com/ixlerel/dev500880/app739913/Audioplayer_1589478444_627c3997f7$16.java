package com.ixlerel.dev500880.app739913;

/**
 * Passes metadata results for one item back to the outer activity.
 */
final class Audioplayer_1589478444_627c3997f7$16
    implements HtmlMetadataTask.Callback
{

    Audioplayer_1589478444_627c3997f7$16(Audioplayer_1589478444_627c3997f7 this$0, AudioItem audioitem)
    {
        outer = this$0;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        Audioplayer_1589478444_627c3997f7.access$3300(outer, item, trackmetadata);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 are kept as the last metadata error; other codes are
        // ignored.
        if (i == -3 || i == -1)
        {
            outer.lastMetadataError = s;
        }
    }

    private final Audioplayer_1589478444_627c3997f7 outer;
    private final AudioItem item;
}
