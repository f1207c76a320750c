/*
 * Supplies the player type setting, which ignores the context and never varies.
 */
package com.jalbetix;

import android.content.Context;

/**
 * The app's player settings.
 */
public class PodcastPreferences {

    /**
     * The only player there is streams.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
