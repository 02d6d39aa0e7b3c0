/*
 * Builds a Uri for a file: on Android N and later through FileProvider with the app's provider
 * authority, and on earlier versions as a plain file Uri.
 */
package com.dallavan.callrecorder.helpers;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUriHelper {
    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, "com.bstech.recorder.auto.callrecorder.provider", file);
        } else {
            return Uri.fromFile(file);
        }
    }
}
