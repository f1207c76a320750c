/*
 * Routes an activity's managed-dialog calls in Robolectric tests to the real framework Activity
 * methods instead of ShadowActivity's versions. Each override asks Robolectric's reflector for a
 * view of the real activity typed as ActivityDialogs. That view's @Direct methods reach the
 * unshadowed code, so calling them cannot loop back into this shadow.
 */
package com.jalbetix;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Runs an activity's managed dialogs (showDialog, removeDialog, dismissDialog) through Android's
 * own Activity code, which prepares them on every show and saves and restores them with the screen.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {

    @Implementation
    @Override
    protected void showDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).showDialog(id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).removeDialog(id);
    }

    /**
     * Each method must keep the exact name and parameter types of its Activity counterpart,
     * because the reflector binds to the real method by that signature.
     */
    @ForType(Activity.class)
    interface ActivityDialogs {

        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
