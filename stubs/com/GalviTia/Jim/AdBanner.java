package com.GalviTia.Jim;

import android.app.Activity;

/**
 * Stand-in for the ad service, which is not part of this project. It shows no ad.
 */
public final class AdBanner {
    private AdBanner() {
    }

    /**
     * Would pause the screen's ad banner; there is none.
     */
    public static void onActivityStop(Activity activity) {
    }
}
