package com.GalviTia.Jim;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads the theme's resources for the episode screen's toolbar colour.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * @return The resource ID that the context's theme gives the attribute, or 0 when none.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();

        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }

        return 0;
    }

    /**
     * @return The colour resource ID that the style gives its primary text colour, or 0 when none.
     */
    public static int getThemeResourceId(Context context, int styleResId) {
        TypedArray a = context.obtainStyledAttributes(styleResId, new int[]{android.R.attr.textColorPrimary});
        int colorResId = a.getResourceId(0, 0);
        a.recycle();

        return colorResId;
    }

    /**
     * Reads a colour without a context, from the system's resources. The colour must therefore be
     * a framework colour, as the toolbar theme's text colour (@android:color/white) is.
     */
    public static int getColorValue(int colorResId) {
        return Resources.getSystem().getColor(colorResId);
    }
}
