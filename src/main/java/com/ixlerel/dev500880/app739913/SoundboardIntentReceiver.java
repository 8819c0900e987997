/*
 * Broadcast receiver whose onReceive ignores every intent, so a broadcast sent to it has no
 * effect.
 */
package com.ixlerel.dev500880.app739913;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Intentionally does nothing.
    }
}
