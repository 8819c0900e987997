package com.ixlerel.dev500880.app739913;

/**
 * Formats a playback time for the player's time labels.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", for example 65000 gives "1:05". Minutes are not capped at 60.
     */
    public static String format(int millis) {
        // Partial seconds are dropped: 65999 also gives "1:05".
        int seconds = millis / 1000;
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }
}
