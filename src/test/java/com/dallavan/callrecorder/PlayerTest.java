/*
 * Drives the call-detail player from the main list under Robolectric. A stored call is opened from
 * the Calls tab, and the test checks its detail fields, play and pause, seeking, sharing and
 * deleting against the real views and MediaPlayer. A second test removes a row's audio file and
 * checks that the row stays on the list and shows a toast.
 */
package com.dallavan.callrecorder;

import static com.dallavan.callrecorder.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.SeekBar;

import com.bstech.recorder.auto.callrecorder.R;
import com.dallavan.callrecorder.fragments.CallDetailFragment;
import com.dallavan.callrecorder.fragments.MainFragment;
import com.dallavan.callrecorder.model.CallRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Reads the fragment's private mediaPlayer field by reflection so the test can check the
     * actual playing state. If that field is renamed, getDeclaredField throws
     * NoSuchFieldException.
     */
    private static MediaPlayer player(CallDetailFragment detail) throws Exception {
        Field field = CallDetailFragment.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(detail);
    }

    @Test
    public void rowOpensThePlayerThatPlaysPausesSeeksSharesAndDeletes() throws Exception {
        CallRecord call = insertCall("0901", "Ann", 1, System.currentTimeMillis(), 60_000);
        File file = new File(call.getFilePath());
        MainActivity activity = start();
        // Row 0 is the only call inserted. idle() runs the work the click posts, so the detail
        // screen exists before it is looked up.
        row(page(activity, MainFragment.TAB_CALLS), 0).performClick();
        idle();

        CallDetailFragment detail = (CallDetailFragment) top(activity);
        Toolbar toolbar = detail.getView().findViewById(R.id.toolbar);
        assertEquals("Ann", toolbar.getTitle().toString());
        assertEquals(activity.getString(R.string.detail_file_name) + " " + file.getName(), text(detail.getView(), R.id.text_file_name));
        assertEquals(activity.getString(R.string.detail_file_size) + " 2.05 KB", text(detail.getView(), R.id.text_file_size));
        assertEquals(activity.getString(R.string.detail_save_location) + " " + file.getPath(), text(detail.getView(), R.id.text_file_path));
        // The call was stored with 60_000 ms, shown as minutes and seconds: 60 s gives 01:00.
        assertEquals("01:00", text(detail.getView(), R.id.text_duration));

        MediaPlayer player = player(detail);
        // The player starts by itself when the screen opens, and each tap on the play/pause button
        // toggles it.
        assertTrue(player.isPlaying());
        detail.getView().findViewById(R.id.btn_play_pause).performClick();
        assertFalse(player.isPlaying());
        detail.getView().findViewById(R.id.btn_play_pause).performClick();
        assertTrue(player.isPlaying());

        SeekBar bar = detail.getView().findViewById(R.id.seek_bar_duration);
        // setProgress alone never reaches onStopTrackingTouch, which Android calls only when a
        // drag ends, so the test calls it to make the fragment seek. Half the bar's maximum stands
        // for half of the 60 s call: 30_000 ms, allowed 500 ms off, and shown as 00:30.
        bar.setProgress(bar.getMax() / 2);
        detail.onStopTrackingTouch(bar);
        idle();
        assertEquals(30_000, player.getCurrentPosition(), 500);
        assertEquals("00:30", text(detail.getView(), R.id.text_current_duration));

        toolbar.getMenu().performIdentifierAction(R.id.action_share, 0);
        // The share action starts a chooser. The send intent is the chooser's EXTRA_INTENT, and
        // its stream URI ends with the recording's file name.
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith(file.getName()));

        // Confirming the delete dialog removes the file, shows the success toast and returns to
        // the main screen. With the only call gone, the Calls tab shows its empty message.
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(file.exists());
        assertEquals(activity.getString(R.string.msg_delete_record_success), ShadowToast.getTextOfLatestToast());
        assertTrue(top(activity) instanceof MainFragment);
        assertEmpty(page(activity, MainFragment.TAB_CALLS), activity.getString(R.string.msg_no_call_record));
    }

    @Test
    public void aRowWhoseFileIsGoneSaysSoInsteadOfOpening() {
        CallRecord call = insertCall("0901", "Ann", 1, System.currentTimeMillis(), 60_000);
        MainActivity activity = start();
        // The file is removed after the activity has started, so the row is still listed. Clicking
        // it must show the not-found toast and open nothing.
        assertTrue(new File(call.getFilePath()).delete());
        row(page(activity, MainFragment.TAB_CALLS), 0).performClick();
        idle();
        assertTrue(top(activity) instanceof MainFragment);
        assertEquals(activity.getString(R.string.msg_record_file_not_exist), ShadowToast.getTextOfLatestToast());
    }
}
