/*
 * Uploads the file paths from the start intent into the Drive folder whose encoded id is saved in
 * the app preferences. Each start shows an uploading toast and runs a DriveUploadTask; when the
 * task calls back, it shows success or failure and stops the service for that start id.
 */
package com.dallavan.callrecorder.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import com.bstech.recorder.auto.callrecorder.R;
import com.dallavan.callrecorder.helpers.AppUtils;
import com.dallavan.callrecorder.helpers.DriveUploadTask;
import com.dallavan.callrecorder.view.CustomToast;
import com.google.android.gms.drive.DriveId;

/**
 * Uploads the files named by "com.dallavan.keys.LIST_FILE_PATH" into the Drive folder kept in the
 * preferences, tells the user how it went, then stops.
 */
public class DriveUploadService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String[] filePaths = intent == null ? null : intent.getStringArrayExtra("com.dallavan.keys.LIST_FILE_PATH");
        String folderId = AppUtils.getPreferences(this).getString("com.dallavan.keys.DRIVE_FOLDER_ENCODE_ID", null);
        // With no paths or no saved folder there is nothing to upload, so this start ends at once.
        if (filePaths == null || folderId == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        CustomToast.show(this, R.string.msg_uploading, Toast.LENGTH_SHORT);
        // The thread-pool executor lets uploads from several starts run side by side.
        new DriveUploadTask(this, DriveId.decodeFromString(folderId).asDriveFolder(), filePaths)
                .setListener(new DriveUploadTask.UploadListener() {
                    @Override
                    public void onUploadFinished(boolean uploaded) {
                        CustomToast.show(DriveUploadService.this,
                                uploaded ? R.string.msg_upload_success : R.string.msg_upload_fail, Toast.LENGTH_LONG);
                        // stopSelf(startId) stops the service only if no later start has arrived,
                        // so an upload still running for a later start keeps it alive.
                        stopSelf(startId);
                    }
                })
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
