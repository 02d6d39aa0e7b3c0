/*
 * Drives the PIN lock through its screens: setting a PIN with a retype, the lock screen on the
 * next start, changing the PIN and turning the lock off. PINs are typed digit by digit on the lock
 * screen. After each PIN the test reads the screen's title, or null once the lock screen is gone,
 * and checks the latest toast and the saved preferences.
 */
package com.dallavan.callrecorder;

import static com.dallavan.callrecorder.AppHarness.*;
import static com.dallavan.callrecorder.SettingsTest.click;
import static com.dallavan.callrecorder.SettingsTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import com.bstech.recorder.auto.callrecorder.R;
import com.dallavan.callrecorder.fragments.MainFragment;
import com.dallavan.callrecorder.fragments.PassCodeFragment;
import com.dallavan.callrecorder.helpers.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    /**
     * Indexed by digit value, so DIGITS[7] is the button for 7.
     */
    private static final int[] DIGITS = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
            R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};

    /** Types a PIN on the lock screen and gives what its title says next. */
    private static String type(MainActivity activity, String pin) {
        View screen = top(activity).getView();
        for (char digit : pin.toCharArray()) {
            screen.findViewById(DIGITS[digit - '0']).performClick();
        }
        // Advances the main looper 300 ms, so steps the screen posts with a delay after the last
        // digit run before the title is read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Fragment top = top(activity);
        return top instanceof PassCodeFragment ? text(top.getView(), R.id.text_title) : null;
    }

    @Test
    public void setThePinThenTheLockScreenComesFirstAndTakesOnlyThatPin() {
        MainActivity activity = start();
        click(settings(activity), R.id.app_lock);
        assertEquals(activity.getString(R.string.retype_password), type(activity, "1234"));
        // A retype that differs goes back to asking for a new PIN, with a toast; the next two
        // matching entries save the PIN and close the screen.
        assertEquals(activity.getString(R.string.enter_new_password), type(activity, "1243"));
        assertEquals(activity.getString(R.string.msg_retype_pass_not_match), ShadowToast.getTextOfLatestToast());
        type(activity, "0407");
        assertNull(type(activity, "0407"));
        assertEquals("0407", AppUtils.getPreferences(activity).getString("password", null));
        assertTrue(AppUtils.getPreferences(activity).getBoolean("enable_app_lock", false));

        // A new activity with the lock on opens on the lock screen, with the toolbar hidden.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(top(next) instanceof PassCodeFragment);
        assertEquals(View.GONE, top(next).getView().findViewById(R.id.toolbar).getVisibility());
        // A wrong PIN shows a toast and keeps the lock screen up; the right one leads to the main
        // screen.
        type(next, "1111");
        assertEquals(next.getString(R.string.msg_password_wrong), ShadowToast.getTextOfLatestToast());
        assertTrue(top(next) instanceof PassCodeFragment);
        type(next, "0407");
        idle();
        assertTrue(top(next) instanceof MainFragment);

        MainActivity locked = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Back on the lock screen finishes the activity instead of getting past the lock.
        locked.onBackPressed();
        assertTrue(locked.isFinishing());
    }

    @Test
    public void changingThePinAsksTheCurrentOneAndDisablingAsksThePin() {
        MainActivity activity = start();
        // Sets the PIN directly in the preferences, under the same keys that setting a PIN fills.
        AppUtils.getPreferences(activity).edit().putString("password", "1234").putBoolean("enable_app_lock", true).apply();
        View settings = settings(activity);
        click(settings, R.id.change_password);
        assertEquals(activity.getString(R.string.enter_current_password), text(top(activity).getView(), R.id.text_title));
        // A wrong current PIN keeps asking; the right one moves on to the new PIN, which is
        // entered twice.
        assertEquals(activity.getString(R.string.enter_current_password), type(activity, "9999"));
        assertEquals(activity.getString(R.string.enter_new_password), type(activity, "1234"));
        type(activity, "5555");
        type(activity, "5555");
        assertEquals("5555", AppUtils.getPreferences(activity).getString("password", null));

        click(settings, R.id.app_lock);
        assertEquals(activity.getString(R.string.title_enter_password), text(top(activity).getView(), R.id.text_title));
        // With the lock on, turning it off asks for the PIN and then clears both the flag and the
        // PIN.
        type(activity, "5555");
        assertFalse(AppUtils.getPreferences(activity).getBoolean("enable_app_lock", true));
        assertNull(AppUtils.getPreferences(activity).getString("password", null));
    }
}
