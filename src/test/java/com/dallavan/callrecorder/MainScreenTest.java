/*
 * Tests for the main screen. The first test covers multi-selection on the calls tab: a long click
 * starts it, clicks toggle rows, the action bar title shows the count, and select-all followed by
 * a confirmed delete empties the database and the list. The second test goes through the drawer's
 * entries and checks the order in which back acts: close the drawer, return to the calls tab, then
 * finish.
 */
package com.dallavan.callrecorder;

import static com.dallavan.callrecorder.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.bstech.recorder.auto.callrecorder.R;
import com.dallavan.callrecorder.fragments.CallListFragment;
import com.dallavan.callrecorder.fragments.MainFragment;
import com.dallavan.callrecorder.helpers.CallDatabase;
import com.dallavan.core.CrsDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void selectionCountsRowsSelectsAllAndDeletesThem() {
        long now = System.currentTimeMillis();
        insertCall("0901", "Ann", 1, now, 5_000);
        insertCall("0902", "Bob", 2, now - 1000, 5_000);
        insertCall("0903", "Cy", 2, now - 2000, 5_000);
        MainActivity activity = start();
        CallListFragment calls = page(activity, MainFragment.TAB_CALLS);

        // A long click selects row 0 and starts selection, and the click on row 1 adds it, so the
        // count is 2. Clicking row 1 again removes it.
        row(calls, 0).performLongClick();
        row(calls, 1).performClick();
        idle();
        TextView count = activity.findViewById(R.id.action_bar_title);
        assertEquals("2", count.getText().toString());
        row(calls, 1).performClick();
        idle();
        assertEquals("1", count.getText().toString());

        // Select-all counts all three rows.
        activity.findViewById(R.id.action_select_all).performClick();
        idle();
        assertEquals("3", count.getText().toString());
        // Delete first asks for confirmation; the positive button removes every selected row.
        activity.findViewById(R.id.action_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, CallDatabase.getInstance(activity).getAllCalls().size());
        // With no rows left, the list shows msg_no_call_record.
        assertEmpty(calls, activity.getString(R.string.msg_no_call_record));
    }

    @Test
    public void drawerEntriesAndBack() {
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        activity.findViewById(R.id.nav_info).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.msg_about) + ": 3.3", message.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        activity.findViewById(R.id.nav_feedback).performClick();
        // Feedback starts a chooser; its EXTRA_INTENT is a SENDTO mail intent.
        Intent mail = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        activity.findViewById(R.id.nav_rate).performClick();
        // Rate opens the market details page for the app's own package; the pro version entry also
        // opens a market details page.
        assertEquals("market://details?id=" + activity.getPackageName(), Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.nav_pro_version).performClick();
        assertTrue(Shadows.shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://details?id="));
        activity.findViewById(R.id.nav_more_app).performClick();
        // The dialog fragment is added only after idle runs pending work.
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("CrsDialogFragment") instanceof CrsDialogFragment);

        // Back first closes the drawer (and so does not leave).
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        drawer.closeDrawer(GravityCompat.START, false);
        // With the drawer closed on the settings tab, back returns to the calls tab without
        // finishing.
        ViewPager pager = activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(MainFragment.TAB_SETTINGS);
        activity.onBackPressed();
        assertEquals(MainFragment.TAB_CALLS, pager.getCurrentItem());
        assertFalse(activity.isFinishing());
        // On the calls tab with nothing left to close, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
