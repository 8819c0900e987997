package com.ixlerel.dev500880.app739913;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.FrameLayout;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The span count is the theme's grid width divided into target columns, applied once the layout
 * pass gives a width.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private FrameLayout root;

    /** Adds a grid of the given width and context, checks the default before layout, lays out. */
    private ColumnGridLayoutManager grid(Context context, int width) {
        RecyclerView recycler = new RecyclerView(context);
        // 3 is the count kept before layout and under a theme without adaptiveGrid.
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(context, 3);
        recycler.setLayoutManager(layout);
        root.addView(recycler, new FrameLayout.LayoutParams(width, 400));
        // attached at width 0: the default stays until the layout pass gives the width
        assertEquals(3, layout.getSpanCount());
        // Runs the layout pass that sets the measured width.
        shadowOf(Looper.getMainLooper()).idle();
        return layout;
    }

    @Test
    public void spanCountFollowsWidthOnceLaidOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        // AppTheme's grid_width of 360px over 3 columns: a 120px target column
        assertEquals(3, grid(activity, 360).getSpanCount());
        // 480 / 120 = 4 columns; 1080 / 120 = 9 columns.
        assertEquals(4, grid(activity, 480).getSpanCount());
        assertEquals(9, grid(activity, 1080).getSpanCount());
        // a theme without adaptiveGrid keeps the given count
        final Resources.Theme plain = activity.getResources().newTheme();
        plain.applyStyle(android.R.style.Theme_Material, true);
        assertEquals(3, grid(new ContextWrapper(activity) {
            @Override
            public Resources.Theme getTheme() {
                return plain;
            }
        }, 1080).getSpanCount());

        // attached to a grid already laid out: computed at once
        ColumnGridLayoutManager again = new ColumnGridLayoutManager(activity, 3);
        ((RecyclerView) root.getChildAt(2)).setLayoutManager(again);
        // Child 2 is the 1080px grid, already measured, so no further layout pass is needed.
        assertEquals(9, again.getSpanCount());

        // attached to the window again, it starts anew from the given count
        RecyclerView reattached = (RecyclerView) root.getChildAt(1);
        // Child 1 is the 480px grid, so 480 / 120 = 4.
        root.removeView(reattached);
        root.addView(reattached);
        assertEquals(4, ((ColumnGridLayoutManager) reattached.getLayoutManager()).getSpanCount());
    }
}
