/*
 * Draws a drawable over the window-inset strips around the edges of a RelativeLayout. The scrim
 * drawable is read from the insetForeground attribute at construction. Later, fitSystemWindows
 * stores the insets and schedules a redraw, and draw paints the drawable into the top, bottom,
 * left and right inset areas on top of the normal content. Drawing stays off until insets arrive.
 * The drawable's callback follows attachment, so its redraw requests reach this view only while it
 * is attached.
 */
package com.GalviTia.Jim;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable scrimDrawable;
    /**
     * Copy of the most recent system insets. It is null until fitSystemWindows first runs, and
     * draw paints no scrim while it is null.
     */
    private Rect lastInsets;
    /**
     * Reused for every strip's bounds so that draw allocates nothing per frame.
     */
    private Rect tempRect = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // Turns drawing off until insets are supplied. fitSystemWindows turns it back on only when
        // a scrim drawable exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (lastInsets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Offsets by the scroll position so the strips stay pinned to the visible edges
            // instead of scrolling with the content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, lastInsets.top);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Bottom
            tempRect.set(0, height - lastInsets.bottom, width, height);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Left
            tempRect.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            // The side strips span only between the top and bottom strips, so the corners are not
            // painted twice. For example, at 1080x1920 with top 63 and bottom 126, the left strip
            // runs from y 63 to 1794.
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Right
            tempRect.set(width - lastInsets.right, lastInsets.top,
                    width, height - lastInsets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copies the rect because the caller owns it. Returning true marks the insets as consumed.
        lastInsets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Registering this view as the callback lets animated or stateful scrims request
            // redraws. The callback is cleared on detach so the drawable keeps no reference to a
            // detached view.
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

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    /**
     * Simple interface to allow setting an inset callback
     */
    public interface OnInsetsCallback {
    }

}
