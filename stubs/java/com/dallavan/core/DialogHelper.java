// Stand-in for the maker's dialog library (not served): the dialog that asks for the permissions.
package com.dallavan.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

public class DialogHelper {
    /**
     * Says the permissions are needed. Its positive button opens the app's system settings page
     * for a result under requestCode; its negative one runs onCancel.
     */
    public static void showPermissionDialog(final Activity activity, final int requestCode,
                                            DialogInterface.OnClickListener onCancel) {
        new AlertDialog.Builder(activity)
                .setTitle("Permissions needed")
                .setMessage("This app needs these permissions to record and list your calls. Grant them in the app's settings.")
                .setCancelable(false)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivityForResult(intent, requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, onCancel)
                .show();
    }
}
