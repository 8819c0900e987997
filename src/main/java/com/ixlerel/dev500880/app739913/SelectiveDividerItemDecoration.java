/*
 * Adds spacing and optional dividers between the items of a linear RecyclerView, vertical or
 * horizontal. getItemOffsets reserves a gap in front of each item, made of edge padding plus, when
 * a divider applies, base padding and the divider's thickness. onDraw then paints the theme's list
 * divider into the part of that gap that touches the item. Both methods ask shouldDrawDivider, so
 * a view holder implementing DividerVisibility decides for its own row.
 */
package com.ixlerel.dev500880.app739913;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * View holders implement this to choose, row by row, whether a divider goes in front of them;
     * other holders get defaultDivided.
     */
    public interface DividerVisibility {
        boolean isDividerVisible();
    }

    private int orientation;
    private Drawable divider;

    private boolean headerEnabled;
    private int basePadding;
    private boolean defaultDivided;
    private int edgePadding;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The divider is the theme's listDivider drawable, and both offset and draw code read its
        // intrinsic size, so the theme has to supply one.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{ android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        // Only the two LinearLayoutManager constants pass; any other value throws.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL)
        {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        headerEnabled = true;
        // edgePadding starts equal to basePadding, so the outer edges and the divider gap share
        // the material_padding dimension.
        basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = basePadding;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        boolean dividerVisible = defaultDivided;
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof DividerVisibility) {
            dividerVisible = ((DividerVisibility)holder).isDividerVisible();
        }
        return dividerVisible;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int leftOffset = 0;
        int rightOffset = 0;
        int itemCount = parent.getAdapter().getItemCount();
        // With the header enabled, position 0 is the header, so the leading edge padding goes to
        // position 1; because of the else-if, an item that is both first and last gets only the
        // leading padding.
        if (position == (headerEnabled? 1: 0)) {
            leftOffset = edgePadding;
        } else if (position == itemCount - 1) {
            rightOffset = edgePadding;
        }

        // Example, vertical list with 16 px padding and a 2 px divider: position 1 with a divider
        // gets top 2 + 16 + 16 = 34 and bottom 0, while a last item without one gets top 0 and
        // bottom 16.
        int dividerSize = basePadding;
        // Position 0 never gets a divider, and neither does a view with no layout position (-1).
        if (position > 0 && shouldDrawDivider(view, parent)) {
            leftOffset += dividerSize;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + leftOffset, 0, rightOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + leftOffset, 0, rightOffset, 0);
            }
        }  else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, leftOffset, 0, rightOffset);
            } else {
                outRect.set(leftOffset, 0, rightOffset, 0);
            }
        }

    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int size;
        final int orientationMargin;

        // The divider spans the parent's cross axis inside its padding: in a vertical list, from
        // the left padding to the width minus the right padding.
        if (orientation == LinearLayoutManager.VERTICAL) {
            orientationMargin = parent.getPaddingLeft();
            size = parent.getWidth() - parent.getPaddingRight();
        } else {
            orientationMargin = parent.getPaddingTop();
            size = parent.getHeight() - parent.getPaddingBottom();
        }

        final int childCount = parent.getChildCount();
        // The thickness that getItemOffsets reserves: the intrinsic height in a vertical list, the
        // intrinsic width in a horizontal one.
        final int thickness = orientation == LinearLayoutManager.VERTICAL
                ? divider.getIntrinsicHeight() : divider.getIntrinsicWidth();

        if (orientation == LinearLayoutManager.VERTICAL) {
            // Like getItemOffsets, only the adapter's position 0 never gets a divider, so the first
            // attached child gets one once it has scrolled past it.
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before the cast rounds a non-negative translation to the nearest
                    // pixel, so dividers follow items while they animate.
                    final int translationY = (int)(child.getTranslationY() + 0.5f);
                    // The divider ends at the top edge of the child's margin, inside the gap that
                    // getItemOffsets reserved above it.
                    final int bottom = child.getTop() - params.topMargin + translationY;
                    // Example: a child with top 100, no margin, no translation and a 2 px divider
                    // gets bounds from 98 to 100.
                    final int top = bottom - thickness;
                    divider.setBounds(orientationMargin, top, size, bottom);
                    divider.draw(c);
                }
            }
        } else {
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int translationX = (int)(child.getTranslationX() + 0.5f);
                    // The horizontal mirror: the divider ends at the left edge of the child's
                    // margin and reaches thickness pixels back toward the previous item.
                    final int right = child.getLeft() - params.leftMargin + translationX;
                    final int left = right - thickness;
                    divider.setBounds(left, orientationMargin, right, size);
                    divider.draw(c);
                }
            }
        }
    }
}
