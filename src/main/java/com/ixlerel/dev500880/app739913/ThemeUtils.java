package com.ixlerel.dev500880.app739913;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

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
        // The TypedArray is given back to the system here and must not be read afterwards.
        a.recycle();
        return adaptive;
    }

    /**
     * The width in pixels of a grid at its default column count (R.dimen.grid_width).
     */
    public static int getGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_width);
    }

    /**
     * The colour the context's theme gives the attribute (0 when the theme does not set it).
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{ attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The resource id (for example a style) the context's theme gives the attribute, 0 when
     * none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{ attr });
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    /**
     * The background colour (android:colorBackground) of a theme style.
     */
    public static int getThemeBackground(Context context, int themeId) {
        TypedArray a = context.obtainStyledAttributes(themeId, new int[]{ android.R.attr.colorBackground });
        // White when the style does not set a background.
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * Black on a light background, white on a dark one.
     */
    public static int getContrastColor(int background) {
        // The weights add up to 1000, so luma runs from 0 to 255. Example: pure red gives 299 *
        // 255 / 1000 = 76, so white text.
        int luma = (299 * Color.red(background) + 587 * Color.green(background) + 114 * Color.blue(background)) / 1000;
        // Grey 128 counts as light and gets black; grey 127 gets white.
        return luma > 127 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The colour of a control that is off: the active colour half-way blended into the
     * background.
     */
    public static int getInactiveColor(int background, int activeColor) {
        // Each channel is the mean, rounded down: white over black gives (127, 127, 127). Alpha is
        // dropped and the result is opaque.
        return Color.rgb((Color.red(background) + Color.red(activeColor)) / 2,
                (Color.green(background) + Color.green(activeColor)) / 2,
                (Color.blue(background) + Color.blue(activeColor)) / 2);
    }
}
