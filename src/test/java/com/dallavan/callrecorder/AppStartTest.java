/*
 * Checks that a fresh start with permissions granted opens on the main screen. That screen has
 * four tabs and a navigation drawer. With nothing in the database, the calls tab shows its
 * no-records message in place of the list.
 */
package com.dallavan.callrecorder;

import static com.dallavan.callrecorder.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;

import com.bstech.recorder.auto.callrecorder.R;
import com.dallavan.callrecorder.fragments.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsToItsMainScreen() {
        MainActivity activity = start();
        assertTrue(top(activity) instanceof MainFragment);
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertEmpty(page(activity, MainFragment.TAB_CALLS), activity.getString(R.string.msg_no_call_record));
    }
}
