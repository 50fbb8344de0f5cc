/*
 * ImageView that tints its image with a color filter taken from a ColorStateList. The list comes
 * from the tint attribute at inflation, or from bindTint, which takes a single color from an
 * ObservableInt. applyTint picks the color for the current drawable state, and
 * drawableStateChanged reapplies it when the list varies with state. The filter mode is SRC_IN, so
 * the drawable's shape is kept and its colors are replaced.
 */
package com.GalviTia.Jim;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tint;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tint != null) {
            // Falls back to 0, a fully transparent color, when no state in the list matches.
            final int color = tint.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // A missing resource is swallowed, which leaves tint unset and the image untinted.
        try {
            if (context != null) {
                TintTypedArray tintArray = TintTypedArray.obtainStyledAttributes(
                        context, attrs, R.styleable.TintableImageView, defStyle, 0);
                // Try to load the tint color
                final int tintResId = tintArray.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource id is resolved through AppCompatResources, which can load color
                // selector resources. Otherwise the attribute value is read directly as a color
                // list.
                if (tintResId != 0) {
                    tint = AppCompatResources.getColorStateList(context, tintResId);
                } else {
                    tint = tintArray.getColorStateList(R.styleable.TintableImageView_tint);
                }
                tintArray.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException ignored) {
        }
    }

    public static void bindTint(TintableImageView view, ObservableInt colorObservable) {
        // A single-color list is not stateful, so drawableStateChanged will not reapply it and the
        // same color holds in every state.
        final ColorStateList tint = ColorStateList.valueOf(colorObservable.get());
        final PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
        view.tint = tint;
        view.tintMode = tintMode;
        if (tint != null) {
            view.setColorFilter(tint.getColorForState(view.getDrawableState(), 0), tintMode);
            view.invalidate();
        } else {
            view.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (tint != null && tint.isStateful()) {
            applyTint();
        }
    }
}
