package com.ixlerel.dev500880.app739913;

import android.widget.Toast;

 final class Audioplayer_1589477960_42b377dd65$19 implements Runnable {
    final Audioplayer_1589477960_42b377dd65 outer;

    Audioplayer_1589477960_42b377dd65$19(final Audioplayer_1589477960_42b377dd65 outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
