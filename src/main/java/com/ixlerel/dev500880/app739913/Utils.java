package com.ixlerel.dev500880.app739913;

import android.content.Context;

/**
 * The app's title, used where a text needs the app's name (for example the share text when no
 * track is known).
 */
public final class Utils {
    private Utils() {
    }

    /** The string resource id of the app's title, or 0 when the label is not a resource. */
    public static int getDefaultTitleIndex(Context context) {
        // labelRes is 0 when the label is a literal string and not a resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The title with the given resource id; any id that is not positive gives the app's label. */
    public static String getAppTitle(Context context, int titleIndex) {
        if (titleIndex > 0) {
            return context.getString(titleIndex);
        }
        // Covers 0 and negative ids, including the 0 from getDefaultTitleIndex.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
