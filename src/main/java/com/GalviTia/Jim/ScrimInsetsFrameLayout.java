/*
 * A frame layout that takes the window's system insets without padding its children and paints a
 * drawable over the four inset strips, on top of the children. The strips are drawn only after
 * fitSystemWindows has supplied insets and only when the insetForeground attribute gave a
 * drawable.
 */
package com.GalviTia.Jim;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;
    /**
     * Null until fitSystemWindows runs; draw paints nothing until then.
     */
    private Rect insets;
    /**
     * Reused for all four strips on every frame, so drawing allocates no rectangles.
     */
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a != null) {
            scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            a.recycle();
            // The view starts marked as not drawing itself; fitSystemWindows clears that mark once
            // insets arrive and a drawable exists.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // super draws the children first, so the scrim strips cover them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int savedCount = canvas.save();
            // Offsets by the scroll position so the strips stay fixed to the visible area instead
            // of scrolling with the content.
            canvas.translate(getScrollX(), getScrollY());
            // Example: a 1080 × 1920 view with insets top 63 and bottom 126 gets strips
            // (0,0,1080,63) and (0,1794,1080,1920). The side strips run only between those two, so
            // corners are not painted twice, and with 0 left and right insets they are empty.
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
        // Copies the rect so later changes to the caller's object do not alter the stored insets.
        // super is not called, so no padding is applied, and returning true marks the insets as
        // consumed.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets an animated or stateful drawable invalidate this view; the callback is cleared
            // on detach so the drawable no longer refers to the view.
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
