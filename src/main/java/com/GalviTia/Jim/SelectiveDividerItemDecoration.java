/*
 * Adds spacing and draws a divider line before selected items of a vertical or horizontal
 * RecyclerView list. The divider drawable comes from the theme's listDivider attribute, and the
 * spacing comes from a dimension resource. Each item is decided by shouldDrawDivider, either
 * through a ViewHolder that implements DividerProvider or through the showDefault flag.
 * getItemOffsets reserves the room, and onDraw paints the divider into the space reserved at the
 * leading edge of each chosen child.
 */
package com.GalviTia.Jim;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;
    private int dividerPadding;
    private boolean showDefault;
    private boolean includeFirstDivider;
    private int dividerOffset;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.includeFirstDivider = true;
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        dividerOffset = dividerPadding;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        // Holders that do not implement DividerProvider all fall back to the single showDefault
        // flag.
        return holder instanceof DividerProvider ? ((DividerProvider) holder).isDividerEnabled() : showDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();
        int top = 0, bottom = 0;
        // When includeFirstDivider is set, the extra leading offset goes to position 1 instead of
        // 0. Because of the else-if, a last item that is also that position gets no trailing
        // offset.
        if (pos == (includeFirstDivider ? 1 : 0)) {
            top = dividerOffset;
        } else if (pos == count - 1) {
            bottom = dividerOffset;
        }
        // Position 0 never gets a divider. Example for a vertical list with padding and offset 16
        // and a 1 px divider: position 1 gets top 16+16+1 = 33, a middle item gets 17, and the
        // last item gets top 17 and bottom 16.
        if (pos > 0 && shouldDrawDivider(view, parent)) {
            top += dividerPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0,
                        top + divider.getIntrinsicHeight(),
                        0, bottom);
            } else {
                // Horizontal lists reuse the same numbers as left and right offsets, with the
                // divider's width in place of its height.
                outRect.set(top + divider.getIntrinsicWidth(),
                        0,
                        bottom,
                        0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, top, 0, bottom);
            } else {
                outRect.set(top, 0, bottom, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int height = divider.getIntrinsicHeight();
            // Starts at child index 1, so the first attached child gets no line drawn before it,
            // whatever its adapter position.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // Adding 0.5 before truncating rounds a positive translation to the nearest
                    // pixel, so the divider follows items while they are translated.
                    final int translateY = (int) (child.getTranslationY() + 0.5f);
                    // The line sits at the child's top edge minus its margin, inside the gap that
                    // getItemOffsets reserved.
                    final int y = child.getTop() - params.topMargin + translateY;
                    divider.setBounds(left, y, right, y + height);
                    divider.draw(c);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            int width = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int translateX = (int) (child.getTranslationX() + 0.5f);
                    final int x = child.getLeft() - params.leftMargin + translateX;
                    divider.setBounds(x, top, x + width, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    public interface DividerProvider {
        boolean isDividerEnabled();
    }
}
