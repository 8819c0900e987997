package com.ixlerel.dev500880.app739913;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that fills the screens' content ad slot. It loads nothing: the
 * slot stays empty.
 */
public final class AdLoader {
    private AdLoader() {
    }

    /** Would load a content ad into the layout; the stand-in leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would reset the ad state when a screen comes back; the stand-in has none. */
    public static void reset() {
    }
}
