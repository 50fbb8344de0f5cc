package com.GalviTia.Jim;

import android.os.Environment;

/**
 * Tells whether external storage, where the audio cache keeps its files, can be written.
 */
public final class ExternalStorageChecker {
    private ExternalStorageChecker() {
    }

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
