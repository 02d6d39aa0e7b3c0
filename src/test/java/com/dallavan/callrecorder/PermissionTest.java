/*
 * Tests for the start-up permission flow, which goes through Dexter's activity. answer builds that
 * activity from the intent MainActivity started and gives the same grant or denial for every
 * permission it requested. In the first test a denial shows a dialog whose negative button
 * finishes the app. In the second the positive button opens the app's system settings page; coming
 * back from it asks again, and once granted the main fragment shows.
 */
package com.dallavan.callrecorder;

import static com.dallavan.callrecorder.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.dallavan.callrecorder.fragments.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    /** The user answers the system's permission request that Dexter's screen makes. */
    private static void answer(MainActivity main, boolean grant) {
        Intent request = Shadows.shadowOf(main).getNextStartedActivity();
        // The activity is built from the started intent, so its permission request is recorded by
        // Robolectric.
        Activity dexter = Robolectric.buildActivity(dexterClass(), request).setup().get();
        String[] permissions = Shadows.shadowOf(dexter).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[permissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // On a grant the application is given the permissions too, so later permission checks
            // see them as granted.
            Shadows.shadowOf(main.getApplication()).grantPermissions(permissions);
        }
        // The result uses the request code the activity asked with, so it reaches that request.
        dexter.onRequestPermissionsResult(Shadows.shadowOf(dexter).getLastRequestedPermission().requestCode, permissions, results);
        idle();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> dexterClass() {
        try {
            // The class is looked up by name; if it is missing the test fails with an
            // AssertionError.
            return (Class<? extends Activity>) Class.forName("com.karumi.dexter.DexterActivity");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void refusedPermissionShowsTheDialogWhoseCancelClosesTheApp() {
        app();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        answer(main, false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void comingBackFromTheSettingsPageAsksAgain() {
        app();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        answer(main, false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = Shadows.shadowOf(main).getNextStartedActivity();
        // Other activities may have been started first, so the loop skips them until the settings
        // intent.
        while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction())) {
            settings = Shadows.shadowOf(main).getNextStartedActivity();
        }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // A cancelled result stands for the user coming back from settings, which starts the
        // permission request again; it is answered with a grant.
        Shadows.shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        answer(main, true);
        assertTrue(top(main) instanceof MainFragment);
    }
}
