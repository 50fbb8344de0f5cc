/*
 * A linear layout that takes the window's system insets without padding its children and paints a
 * drawable over the four inset strips, on top of the children. It reads the same
 * ScrimInsetsFrameLayout styleable attribute, so both layouts are configured the same way.
 */
package com.GalviTia.Jim;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrimDrawable;
    /**
     * Stays null until fitSystemWindows first supplies insets; draw skips the scrim until then.
     */
    private Rect insets;
    /**
     * One rectangle reused for each strip, which avoids allocating on every frame.
     */
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a != null) {
            scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            a.recycle();
            // Marked as not drawing itself until fitSystemWindows finds a drawable and clears the
            // mark.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The scrim is painted after super has drawn the children, so it lies over them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int savedCount = canvas.save();
            // Undoes scrolling, so the strips stay pinned to the visible edges.
            canvas.translate(getScrollX(), getScrollY());
            // Example: insets left 40, right 40 and top 50 with bottom 0 on a 720 × 1280 view give
            // a top strip (0,0,720,50), an empty bottom strip, and side strips (0,50,40,1280) and
            // (680,50,720,1280).
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(savedCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // super is not called, so no padding is added. Returning true consumes the insets, and the
        // redraw is posted for the next animation frame.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Attached drawables can request redraws through this view; the callback is cleared on
            // detach so the drawable stops referring to it.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public static interface InsetsCallback {
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        this.insetsCallback = callback;
    }
}
