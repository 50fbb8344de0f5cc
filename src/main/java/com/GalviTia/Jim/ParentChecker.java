package com.GalviTia.Jim;

import android.app.Activity;
import android.support.v4.app.NavUtils;

/**
 * Tells whether a screen's up button may lead to its parent screen.
 */
public class ParentChecker {
    /**
     * A parent may be reached when the manifest names one for the screen.
     * @param activity The screen.
     * @param style The screen's navigation style. The app has only one ("material"), so it doesn't
     * change the answer.
     * @return TRUE if the parent may be reached.
     */
    public boolean isAllowed(Activity activity, String style) {
        return NavUtils.getParentActivityName(activity) != null;
    }
}
