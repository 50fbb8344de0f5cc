package com.GalviTia.Jim;

/**
 * Attribute arrays that the app's own views read with obtainStyledAttributes. Each view reads
 * index 0 of its array.
 */
public final class Styleables {

    public static final class StyleableIds {
        /** The scrim drawable painted over the inset bands; shared by the three ScrimInsets layouts. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
        /** The panel's animation duration in milliseconds. */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        /** The tint colour or colour state list. */
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
