package com.ixlerel.dev500880.app739913;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads values the app's theme and resources set for its views.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Whether the context's theme lets grids pick their column count from their width (the
     * theme attribute adaptiveGrid; false when the theme does not set it).
     */
    public static boolean isAdaptiveGrid(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{ R.attr.adaptiveGrid });
        boolean adaptive = a.getBoolean(0, false);
        a.recycle();
        return adaptive;
    }

    /**
     * The width in pixels of a grid at its default column count (R.dimen.grid_width).
     */
    public static int getGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_width);
    }
}
