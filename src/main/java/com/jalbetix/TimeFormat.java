/*
 * Turns milliseconds into minutes and zero-padded seconds, truncating: 75999 gives "1:15" and
 * 600000 gives "10:00".
 */
package com.jalbetix;

/**
 * Formats a playback position.
 */
public class TimeFormat {

    /**
     * Milliseconds as "m:ss", e.g. 75000 gives "1:15".
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }
}
