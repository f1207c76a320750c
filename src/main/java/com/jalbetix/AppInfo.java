/*
 * Finds the station's display name: a string resource id if there is one, else the app's label.
 */
package com.jalbetix;

import android.content.Context;

/**
 * The station's display name, for the share text.
 */
public class AppInfo {

    public static int getDefaultStationId(Context c) {
        return c.getApplicationInfo().labelRes;
    }

    public static String getStationName(Context c, int id) {
        // labelRes is 0 when the manifest label is a literal string, so getDefaultStationId can
        // return 0, which falls back to loadLabel.
        return id > 0 ? c.getString(id) : c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }
}
