package com.ixlerel.dev500880.app739913;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast when no track info can be retrieved.
 */
final class Audioplayer_1589479010_4eff6e71e8$19
implements Runnable {

    final Audioplayer_1589479010_4eff6e71e8 owner;

    Audioplayer_1589479010_4eff6e71e8$19(Audioplayer_1589479010_4eff6e71e8 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }


}
