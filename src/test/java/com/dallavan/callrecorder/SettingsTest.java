/*
 * Tests the Settings tab through its views. It opens the tab inside MainActivity's pager, taps
 * rows, answers the dialogs they open, and checks the stored preferences, the switches, the
 * summaries and the intents sent to the service or to other apps. Every helper below follows an
 * action with idle(), so each dialog or view update exists before the next lookup. Persistence is
 * checked by building a fresh MainActivity and reading its summaries, and the tree URI test calls
 * UriUtils directly.
 */
package com.dallavan.callrecorder;

import static com.dallavan.callrecorder.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;

import com.bstech.recorder.auto.callrecorder.R;
import com.dallavan.callrecorder.fragments.MainFragment;
import com.dallavan.callrecorder.helpers.AppUtils;
import com.dallavan.callrecorder.helpers.UriUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Opens the Settings tab and gives its view. */
    static View settings(MainActivity activity) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(MainFragment.TAB_SETTINGS);
        idle();
        // A FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<item id>, and the
        // item id here is the tab position. Selecting the tab first makes the pager create that
        // fragment.
        Fragment settings = main(activity).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + MainFragment.TAB_SETTINGS);
        return settings.getView();
    }

    static void click(View settings, int row) {
        settings.findViewById(row).performClick();
        idle();
    }

    static void choose(int item) {
        // Taps an entry of a list dialog by position through the list's item click, as a user tap
        // would.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getChildAt(item), item, item);
        idle();
    }

    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static boolean checked(View settings, int id) {
        return ((SwitchCompat) settings.findViewById(id)).isChecked();
    }

    private static String serviceAction(MainActivity activity) {
        // Service start intents queue up in the shadow application. Those without an action are
        // skipped, and the first one with an action is returned.
        Intent intent = Shadows.shadowOf(activity.getApplication()).getNextStartedService();
        while (intent.getAction() == null) {
            intent = Shadows.shadowOf(activity.getApplication()).getNextStartedService();
        }
        return intent.getAction();
    }

    @Test
    public void recordingSwitches() {
        MainActivity activity = start();
        SharedPreferences prefs = AppUtils.getPreferences(activity);
        View settings = settings(activity);
        assertTrue(checked(settings, R.id.switch_enable_record));

        // Turning recording off asks for confirmation, hence ok(). It also unchecks the direction
        // switches and tells the service to leave the foreground.
        click(settings, R.id.enable_record);
        ok();
        assertFalse(prefs.getBoolean("enable_record", true));
        assertFalse(checked(settings, R.id.switch_incoming_call));
        assertEquals("action_stop_foreground", serviceAction(activity));

        // Turning it back on needs no dialog and checks both directions.
        click(settings, R.id.enable_record);
        assertTrue(prefs.getBoolean("enable_record", false));
        assertTrue(checked(settings, R.id.switch_incoming_call) && checked(settings, R.id.switch_outgoing_call));
        assertEquals("action_start_foreground", serviceAction(activity));

        // With outgoing still on, turning off incoming keeps recording enabled. Turning off
        // outgoing as well leaves no direction on, so the master switch goes off.
        click(settings, R.id.incoming_calls);
        assertFalse(prefs.getBoolean("enable_record_incoming", true));
        assertTrue(prefs.getBoolean("enable_record", false));
        click(settings, R.id.outgoing_calls);
        assertFalse(prefs.getBoolean("enable_record", true));
        assertFalse(checked(settings, R.id.switch_enable_record));
    }

    @Test
    public void choicesShowInTheirSummariesAndStay() {
        MainActivity activity = start();
        View settings = settings(activity);
        // Index 1 of the record-from list is the Contacts only choice, as the summary checked
        // after the restart shows.
        click(settings, R.id.record_from);
        choose(1);
        click(settings, R.id.show_notification);
        // Index 3 of the auto-delete list is 7 days, reported in a toast and later in the summary.
        click(settings, R.id.auto_delete_record);
        choose(3);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("7 days"));
        // The bitrate list depends on the format: index 2 is 64 kbps under the default format.
        // After switching to m4a (format index 1), the summary shows 96 kbps and index 2 is 48
        // kbps.
        click(settings, R.id.change_bitrate);
        choose(2);
        assertEquals(64, AppUtils.getPreferences(activity).getInt("bitrate_value", 0));
        click(settings, R.id.change_format);
        choose(1);
        assertEquals("96 kbps", text(settings, R.id.summary_bitrate));
        click(settings, R.id.change_bitrate);
        choose(2);
        assertEquals(48, AppUtils.getPreferences(activity).getInt("bitrate_value", 0));
        click(settings, R.id.about);
        assertTrue(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().endsWith("3.3"));
        click(settings, R.id.no_ads);
        assertTrue(Shadows.shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://"));
        click(settings, R.id.video_recorder);
        assertTrue(Shadows.shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://"));

        // A second activity reads the same preferences, so each choice above must show again in
        // its summaries.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View reopened = settings(again);
        assertEquals(activity.getString(R.string.setting_summary_record_calls_from) + " Contacts only", text(reopened, R.id.record_from_summary));
        assertFalse(checked(reopened, R.id.switch_show_notification));
        assertEquals("7 days", text(reopened, R.id.summary_auto_delete));
        assertEquals("m4a", text(reopened, R.id.summary_format));
        assertEquals("48 kbps", text(reopened, R.id.summary_bitrate));
    }

    @Test
    public void pickedStoreLocationIsWhereRecordingsGo() {
        MainActivity activity = start();
        View settings = settings(activity);
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Each pair is a picked tree and the folder expected. A path on the primary volume maps
        // under external storage, while a pick on another volume gives the Download folder there.
        for (String[] pick : new String[][]{{"primary%3AMusic%2FCalls", storage + "/Music/Calls"}, {"1234-5678%3ACalls", storage + "/Download"}}) {
            click(settings, R.id.store_location);
            Intent picker = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
            Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/" + pick[0]);
            // Delivers the picker's result as the system would, with the tree URI as data.
            Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
            idle();
            assertEquals(pick[1], text(settings, R.id.summary_path_store));
            assertEquals(pick[1], AppUtils.getRecordFolder(activity));
        }
    }

    @Test
    public void chosenLanguageIsAppliedWhenTheAppStartsAgain() {
        MainActivity activity = start();
        click(settings(activity), R.id.language);
        choose(1);
        assertEquals("vi", AppUtils.getPreferences(activity).getString("language", null));
        assertEquals(activity.getString(R.string.restart_to_apply_change), ShadowToast.getTextOfLatestToast());

        // Running Application.onCreate again stands for a fresh start. The new activity's
        // configuration then carries the saved locale.
        activity.getApplication().onCreate();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(new Locale("vi"), restarted.getResources().getConfiguration().locale);
    }

    @Test
    public void treeUriPaths() {
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        // A primary volume with an empty path gives the storage root, and a path below it is
        // appended. A tree on any other volume gives /, and a null URI gives null.
        assertEquals(storage, UriUtils.getFullPathFromTreeUri(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A")));
        assertEquals(storage + "/A/B", UriUtils.getFullPathFromTreeUri(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AA%2FB")));
        assertEquals("/", UriUtils.getFullPathFromTreeUri(Uri.parse("content://com.android.externalstorage.documents/tree/0A1B-2C3D%3AA")));
        assertNull(UriUtils.getFullPathFromTreeUri(null));
    }
}
