/*
 * Sets up each station screen in a fixed order. onCreate lets the subclass set its content and
 * then shows or hides the action bar. onPostCreate runs after the controls exist: it passes the
 * theme's primary colour to onToolbarSwatchReady and then calls onDelayedAdLoad. Subclasses supply
 * the content, the analytics names, the parent class names and the flags for the bar and the Up
 * button. Selecting Up closes the screen.
 */
package com.jalbetix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the station screens: the action bar with its title and Up button, the content
 * hook, the controls' colours and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent, named in its parent class names, is a screen of this app.
     */
    public static class ParentChecker {

        /**
         * Tries each parent class name in turn against the package manager and returns true at the
         * first one that resolves to an activity. Returns false for any activity that is not an
         * AndromoActivity, and false when the names array is empty.
         */
        public boolean isReachable(Activity a, String style) {
            if (!(a instanceof AndromoActivity)) {
                return false;
            }
            for (String name : ((AndromoActivity) a).getParentClassNamesArray()) {
                if (new Intent().setClassName(a, name).resolveActivity(a.getPackageManager()) != null) {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is set before the bar is read, so the bar that getSupportActionBar returns
        // belongs to the layout the subclass just set. It is null when the theme has no bar, and
        // then both steps are skipped.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only when isParentReachable says a parent screen exists. A
                // disabled toolbar hides the bar completely.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen has inflated its controls by now, so they can take the bar's colour.
        TypedValue primary = new TypedValue();
        boolean found = getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // The text colour is always passed as -1 here. The background is -1 when the theme lacks
        // colorPrimary; otherwise it is the resolved colour value, such as 0xFF3F51B5.
        onToolbarSwatchReady(found ? primary.data : -1, -1);
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Gives the bar's background and text colours; -1 means none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this screen instead of starting a parent, so the user returns to
            // whatever screen lies below it in the back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
