package com.ixlerel.dev500880.app739913;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audioplayer_1589476719_1caee1be89$19 implements Runnable {
    final Audioplayer_1589476719_1caee1be89 audioplayer;

    Audioplayer_1589476719_1caee1be89$19(Audioplayer_1589476719_1caee1be89 audioplayer) 
    {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        // Duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
