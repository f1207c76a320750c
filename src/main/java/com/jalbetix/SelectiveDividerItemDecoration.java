/*
 * Adds spacing and optional dividers between RecyclerView items laid out in one orientation.
 * getItemOffsets reserves edge spacing at the first counted item and the last item, and reserves
 * divider room plus a gap before each item past position 0 that wants a divider. onDraw paints the
 * divider in that room. Each item decides through a SelectiveItem view holder, and any other
 * holder falls back to showByDefault.
 */
package com.jalbetix;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    public interface SelectiveItem {
        public boolean isDividerEnabled();
    }

    private Drawable divider;
    private int orientation;
    private boolean showByDefault;
    private boolean includeFirst;
    private int edgeSpacing;
    private int dividerSpacing;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation){
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Only LinearLayoutManager's two orientations pass; any other value throws
        // IllegalArgumentException.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // With includeFirst set, edge spacing goes to position 1 rather than 0.
        this.includeFirst = true;

        Resources r = context.getResources();
        dividerSpacing = r.getDimensionPixelOffset(R.dimen.material_padding);
        // Both spacings start as the same material_padding pixel offset.
        edgeSpacing = dividerSpacing;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);

        if (viewHolder instanceof SelectiveItem) {
            SelectiveItem selectiveItem = (SelectiveItem) viewHolder;
            return selectiveItem.isDividerEnabled();
        }

        // showByDefault is never assigned here, so it stays false and holders that are not
        // SelectiveItem get no divider.
        return showByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // row spacing and empty trailing space
        int position = parent.getChildLayoutPosition(view);

        int top = 0;
        int bottom = 0;
        // At most one edge spacing is set: an item that is both the edge item and the last, such
        // as position 1 of a two-item list with includeFirst, gets top spacing only.
        if (position == (includeFirst ? 1 : 0)) {
            top = edgeSpacing;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            bottom = edgeSpacing;
        }


        // divider spacing
        if (position > 0 && shouldDrawDivider(view, parent)) {

                // Example, vertical with a 2 px divider and 16 px spacings: position 1 gets a top
                // offset of 2+16+16=34, while a middle item gets 2+0+16=18.
                int s = top + dividerSpacing;
                if (orientation == LinearLayoutManager.VERTICAL) {
                    outRect.set(0, divider.getIntrinsicHeight() + s, 0, bottom);
                } else {
                    // Horizontal mode puts the leading offset on the left and the trailing edge
                    // spacing on the right.
                    outRect.set(divider.getIntrinsicWidth() + s, 0, bottom, 0);
            }
            return;
        }


        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, top, 0, bottom);
        } else {
            outRect.set(top, 0, bottom, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Initialization needed so the bounds are definitely assigned
        int left = 0, right = 0, top = 0, bottom = 0, size;

        if (orientation == LinearLayoutManager.VERTICAL) {
            size = divider.getIntrinsicHeight();
            // A vertical divider spans the padded width; a horizontal one spans the padded height.
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
        } else { //horizontal
            size = divider.getIntrinsicWidth();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }

        int childCount = parent.getChildCount();
        // Every attached child gets its divider unless it sits at position 0, which getItemOffsets
        // reserves no divider space for.
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                if (orientation == LinearLayoutManager.VERTICAL) {
                    // Adding 0.5 before the int cast rounds a non-negative translation to the
                    // nearest pixel, so the divider follows animated children.
                    int translationY = (int) (child.getTranslationY() + 0.5f);
                    // The divider ends at the child's top edge less its margin, inside the space
                    // getItemOffsets reserved.
                    bottom = child.getTop() - params.topMargin + translationY;
                    top = bottom - size;
                } else { //horizontal
                    int translationX = (int) (child.getTranslationX() + 0.5f);
                    // Horizontal dividers end at the child's left edge less its margin.
                    right = child.getLeft() - params.leftMargin + translationX;
                    left = right - size;
                }
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }
}
