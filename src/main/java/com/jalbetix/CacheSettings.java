/*
 * Exposes two fixed constants through static getters, so callers read them but cannot change them
 * at run time.
 */
package com.jalbetix;

/**
 * The app's cache settings. They are fixed: caching is on and queued items are not downloaded by
 * themselves.
 */
public class CacheSettings {

    private static final boolean ENABLED = true;
    private static final boolean AUTO_DOWNLOAD = false;

    public static boolean isEnabled() {
        return ENABLED;
    }

    public static boolean isAutoDownload() {
        return AUTO_DOWNLOAD;
    }
}
