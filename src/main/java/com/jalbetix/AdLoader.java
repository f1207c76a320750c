/*
 * Gives the screens an ad hook whose load and refresh calls do nothing and leave the container
 * untouched.
 */
package com.jalbetix;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A stand-in for the ad service: it loads and shows no ad, and leaves the ad container empty.
 */
public class AdLoader {

    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
