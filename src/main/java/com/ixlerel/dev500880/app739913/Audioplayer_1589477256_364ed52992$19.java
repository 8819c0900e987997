package com.ixlerel.dev500880.app739913;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audioplayer_1589477256_364ed52992$19 implements Runnable {
	final Audioplayer_1589477256_364ed52992 this$0;

	Audioplayer_1589477256_364ed52992$19(Audioplayer_1589477256_364ed52992 player) {
		this.this$0 = player;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
