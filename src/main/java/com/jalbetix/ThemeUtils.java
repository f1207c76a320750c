/*
 * Resolves theme attributes for a context. One helper returns the raw resource id, the colour
 * helpers read a styled attribute with a fallback, and getThemedContext first wraps a context in
 * another theme.
 */
package com.jalbetix;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours of the toolbar theme.
 */
public class ThemeUtils {

    /**
     * The resource id the attribute points at in the context's theme, or 0 if it is unset.
     */
    public static int getThemeAttributeResId(Context c, int attr) {
        TypedValue value = new TypedValue();
        // Passing false to resolveAttribute does not follow references, so value.data holds the
        // referenced id rather than a resolved value.
        return c.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static Context getThemedContext(Context c, int theme) {
        return new ContextThemeWrapper(c, theme);
    }

    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    public static int getIconColor(Context themed, int fallback) {
        return getColor(themed, R.attr.colorControlNormal, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        android.content.res.TypedArray a = themed.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
