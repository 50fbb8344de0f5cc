package com.GalviTia.Jim;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project. It shows no ad.
 */
public final class AdManager {
    private AdManager() {
    }

    /**
     * Would fill the layout with an ad; leaves it empty.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }
}
