package com.GalviTia.Jim;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times and download sizes for the episode screen.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Formats milliseconds as "m:ss", so 65000 gives "1:05".
     */
    public static String formatTime(int milliseconds) {
        return formatSeconds(milliseconds / 1000);
    }

    /**
     * Formats seconds as "m:ss". Minutes keep counting past the hour, so 3725 gives "62:05".
     */
    public static String formatSeconds(int seconds) {
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Fills a format with one argument, the byte count as a short file size.
     */
    public static String formatProgress(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Fills a format with two arguments, the byte count and the total as short file sizes.
     */
    public static String formatProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * Gives a byte count in kilobytes, an int that a ProgressBar takes even for files past 2 GB.
     * Progress and maximum both pass through here, so their ratio stays.
     */
    public static int toKilobytes(long bytes) {
        return (int) (bytes / 1024);
    }
}
