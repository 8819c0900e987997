/*
 * Accepts any broadcast delivered to it and does nothing with the intent or context.
 */
package com.ixlerel.dev500880.app739913;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
