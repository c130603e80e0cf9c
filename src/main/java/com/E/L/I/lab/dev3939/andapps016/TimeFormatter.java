/*
 * Turns a millisecond position into clock text.
 */
package com.E.L.I.lab.dev3939.andapps016;

/** Times for the player bar: 75,000 ms is "1:15", an hour and more "1:02:05". */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Negative input counts as zero, and partial seconds are dropped, so 999 ms shows as 0:00.
        final int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            // 3,725,000 ms is 3725 s, which gives 1, 2 and 5: "1:02:05".
            return String.format(java.util.Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(java.util.Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
