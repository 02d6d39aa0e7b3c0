/*
 * Tests for uploading recordings to Drive, started from the calls row menu and from the player's
 * toolbar. chooseFolderAndUpload plays the user's side. It checks that the app started the folder
 * chooser for a result, returns a DriveId named after the folder, finds the DriveUploadService
 * start among the started services and runs it. Each upload is read back from "drive/<folder>/"
 * under the app's files directory. The second test checks that no chooser starts without a network
 * and that a failed upload shows msg_upload_fail and writes nothing.
 */
package com.dallavan.callrecorder;

import static com.dallavan.callrecorder.AppHarness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bstech.recorder.auto.callrecorder.R;
import com.dallavan.callrecorder.fragments.ActionBottomSheet;
import com.dallavan.callrecorder.fragments.CallDetailFragment;
import com.dallavan.callrecorder.fragments.MainFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.service.DriveUploadService;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.FolderChooserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DriveUploadTest {

    /** The folder chooser opens; the user picks the folder; the upload service runs. */
    private static void chooseFolderAndUpload(MainActivity activity, String folder) {
        // The app must have started the chooser with startActivityForResult, or
        // getNextStartedActivityForResult has nothing to return.
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FolderChooserActivity.class.getName(), chooser.getComponent().getClassName());
        // The chooser covers the app: it pauses, then resumes.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        // The chosen folder comes back under the "response_drive_id" extra.
        Shadows.shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("response_drive_id", new DriveId(folder)));
        idle();
        // Other services may have been started before it, so the loop skips intents until it finds
        // the upload service's.
        Intent upload = Shadows.shadowOf(activity.getApplication()).getNextStartedService();
        while (!DriveUploadService.class.getName().equals(upload.getComponent().getClassName())) {
            upload = Shadows.shadowOf(activity.getApplication()).getNextStartedService();
        }
        // Robolectric only records startService calls, so the service is built and its command run
        // here; idle then delivers its toast.
        Robolectric.buildService(DriveUploadService.class, upload).create().startCommand(0, 1);
        idle();
    }

    @Test
    public void uploadFromTheRowMenuAndFromThePlayer() throws Exception {
        CallRecord first = insertCall("0901", "Ann", 1, System.currentTimeMillis(), 5_000);
        CallRecord second = insertCall("0902", "Bob", 2, System.currentTimeMillis() - 1000, 5_000);
        // Known contents let the upload be compared byte for byte.
        Files.write(new File(first.getFilePath()).toPath(), "first call".getBytes());
        MainActivity activity = start();

        // Row 0 is Ann's call, the newest.
        RowMenuTest.menu(activity, page(activity, MainFragment.TAB_CALLS), 0, R.id.action_upload);
        chooseFolderAndUpload(activity, "Calls");
        assertEquals(activity.getString(R.string.msg_upload_success), ShadowToast.getTextOfLatestToast());
        File uploaded = new File(activity.getFilesDir(), "drive/Calls/" + new File(first.getFilePath()).getName());
        assertArrayEquals("first call".getBytes(), Files.readAllBytes(uploaded.toPath()));

        // The user closes the sheet, then opens the second call's player.
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ActionBottomSheet.TAG)).getDialog().cancel();
        // Row 1 is Bob's older call; clicking it opens the player.
        row(page(activity, MainFragment.TAB_CALLS), 1).performClick();
        idle();
        CallDetailFragment player = (CallDetailFragment) top(activity);
        ((Toolbar) player.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_upload, 0);
        chooseFolderAndUpload(activity, "Work");
        File again = new File(activity.getFilesDir(), "drive/Work/" + new File(second.getFilePath()).getName());
        // The second file keeps whatever insertCall wrote, so the upload is compared with that
        // file's own bytes.
        assertArrayEquals(Files.readAllBytes(new File(second.getFilePath()).toPath()), Files.readAllBytes(again.toPath()));

        // A second upload from the same open player reaches the chooser again.
        ((Toolbar) player.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_upload, 0);
        chooseFolderAndUpload(activity, "Old");
        assertTrue(new File(activity.getFilesDir(), "drive/Old/" + again.getName()).exists());
    }

    @Test
    public void noNetworkSendsNothingAndAFailedStepSaysSo() {
        CallRecord call = insertCall("0901", "Ann", 1, System.currentTimeMillis(), 5_000);
        MainActivity activity = start();
        ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
        // No active network counts as offline: the app shows not_connect_internet and starts no
        // chooser.
        Shadows.shadowOf(network).setActiveNetworkInfo(null);
        RowMenuTest.menu(activity, page(activity, MainFragment.TAB_CALLS), 0, R.id.action_upload);
        assertEquals(activity.getString(R.string.not_connect_internet), ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(activity).getNextStartedActivityForResult());

        // With the file deleted, the upload step has nothing to read and fails.
        new File(call.getFilePath()).delete();
        // A stored encoded folder id plus the path list in the intent let the service run without
        // a chooser.
        com.dallavan.callrecorder.helpers.AppUtils.getPreferences(activity).edit()
                .putString("com.dallavan.keys.DRIVE_FOLDER_ENCODE_ID", new DriveId("Calls").encodeToString()).apply();
        Robolectric.buildService(DriveUploadService.class, new Intent(activity, DriveUploadService.class)
                .putExtra("com.dallavan.keys.LIST_FILE_PATH", new String[]{call.getFilePath()})).create().startCommand(0, 1);
        idle();
        assertEquals(activity.getString(R.string.msg_upload_fail), ShadowToast.getTextOfLatestToast());
        // The folder was either never created or left empty.
        assertTrue(!new File(activity.getFilesDir(), "drive/Calls").exists() || new File(activity.getFilesDir(), "drive/Calls").list().length == 0);
    }
}
