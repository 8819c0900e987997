package com.ixlerel.dev500880.app739913;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be read.
 */
final class Audioplayer_1589478444_627c3997f7$19
    implements Runnable
{

    Audioplayer_1589478444_627c3997f7$19(Audioplayer_1589478444_627c3997f7 this$0)
    {
        outer = this$0;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audioplayer_1589478444_627c3997f7 outer;
}
