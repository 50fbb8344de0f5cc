package com.GalviTia.Jim;

import android.content.Context;

/**
 * Names the app's screens by their place in the activity list.
 */
public final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * @return The class name, relative to the package, at the index of R.array.activity_000_classes,
     * or "" for an index outside it (the episode screen keeps -1 when it finds no parent).
     */
    public static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);

        return (index >= 0 && index < names.length) ? names[index] : "";
    }
}
