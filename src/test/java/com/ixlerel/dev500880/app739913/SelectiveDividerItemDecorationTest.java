/*
 * Checks SelectiveDividerItemDecoration in a RecyclerView with a LinearLayoutManager, once
 * vertical and once horizontal. Each row's Holder answers DividerVisibility from VISIBLE by
 * adapter position. The offsets the decoration reserves for each row are compared with a table.
 * Then onDraw, with its divider swapped for a recording drawable, must draw exactly where the
 * divided rows start.
 */
package com.ixlerel.dev500880.app739913;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SelectiveDividerItemDecorationTest {

    /** Rows 0, 1 and 3 ask for a divider; row 0 never gets one. */
    private static final boolean[] VISIBLE = { true, true, false, true, false };

    /**
     * Reads VISIBLE by adapter position, so the answer follows the row's data position, not its
     * child index.
     */
    static class Holder extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.DividerVisibility {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean isDividerVisible() {
            return VISIBLE[getAdapterPosition()];
        }
    }

    @Test
    public void dividersOnlyWhereTheRowsAllow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 2 is neither LinearLayoutManager.HORIZONTAL (0) nor VERTICAL (1), and construction with
        // it must throw.
        assertThrows(IllegalArgumentException.class,
                () -> new SelectiveDividerItemDecoration(activity, null, 2));

        for (int orientation : new int[]{ LinearLayoutManager.VERTICAL, LinearLayoutManager.HORIZONTAL }) {
            boolean vertical = orientation == LinearLayoutManager.VERTICAL;
            RecyclerView recycler = new RecyclerView(activity);
            recycler.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
            recycler.setAdapter(new RecyclerView.Adapter<Holder>() {
                @Override
                public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View item = new View(parent.getContext());
                    // Rows are fixed at 50 by 50 px, so all five are laid out and child i below is
                    // adapter row i.
                    item.setLayoutParams(new RecyclerView.LayoutParams(50, 50));
                    return new Holder(item);
                }

                @Override
                public void onBindViewHolder(Holder holder, int position) {
                }

                @Override
                public int getItemCount() {
                    return VISIBLE.length;
                }
            });
            // the theme's 1px list divider and a 16px material_padding
            SelectiveDividerItemDecoration decoration =
                    new SelectiveDividerItemDecoration(activity, null, orientation);
            recycler.addItemDecoration(decoration);
            activity.setContentView(recycler);
            // Idling the main looper runs the queued layout pass, so the children and their
            // positions exist before they are measured.
            shadowOf(Looper.getMainLooper()).idle();

            // leading and trailing offsets per row: row 1 is the first after the header
            int[][] expected = { { 0, 0 }, { 1 + 16 + 16, 0 }, { 0, 0 }, { 1 + 16, 0 }, { 0, 16 } };
            final List<Integer> drawnAt = new ArrayList<>();
            List<Integer> dividedRows = new ArrayList<>();
            // Each pair in expected is the leading and then the trailing offset; row 4 asks for no
            // divider, but as the last row it still gets a trailing 16.
            for (int i = 0; i < VISIBLE.length; i++) {
                View child = recycler.getChildAt(i);
                Rect offsets = new Rect();
                recycler.getLayoutManager().calculateItemDecorationsForChild(child, offsets);
                int[] e = expected[i];
                // Vertical lists put the offsets into top and bottom, horizontal lists into left
                // and right; row 3 in the vertical list, for example, gives Rect(0, 17, 0, 0).
                assertEquals(vertical ? new Rect(0, e[0], 0, e[1]) : new Rect(e[0], 0, e[1], 0), offsets);
                // Rows 1 and 3 are the only rows given a divider, so their leading edges are the
                // positions onDraw must report.
                if (i == 1 || i == 3) {
                    dividedRows.add(vertical ? child.getTop() : child.getLeft());
                }
            }

            // Swaps the private divider field for a drawable that records its bounds instead of
            // painting, so drawing can be checked without pixels.
            ReflectionHelpers.setField(decoration, "divider", new ColorDrawable() {
                @Override
                public void draw(Canvas canvas) {
                    // each divider ends where its row starts, in the gap reserved before it
                    drawnAt.add(vertical ? getBounds().bottom : getBounds().right);
                }
            });
            decoration.onDraw(new Canvas(), recycler, new RecyclerView.State());
            // Row 0 asks for a divider but gets none, so exactly two draws are expected, in row
            // order.
            assertEquals(dividedRows, drawnAt);
        }
    }
}
