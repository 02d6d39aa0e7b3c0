/*
 * Builds app dialogs: a plain message dialog returned to the caller, and an install prompt for
 * another app that shows itself only now and then.
 */
package com.dallavan.callrecorder.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.bstech.recorder.auto.callrecorder.R;

public class DialogHelper {
    public static AlertDialog createMessageDialog(Context context, String title, String message) {
        // Returns null rather than a dialog when there is no context; callers must check for it
        // and call show themselves.
        if (context == null) {
            return null;
        }
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, null)
                .create();
        // The window can be null, so the animation style is set only when it exists.
        if (dialog.getWindow() != null)
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        return dialog;
    }

    public static void showInstallPromo(final Context context) {
        if (context == null) return;
        // Shown only when the other app is not installed and the current millisecond count is
        // divisible by 3, which is about one call in three.
        if (!AppUtils.isAppInstalled("com.bsoftstudio.spaceforce.alienwar", context.getPackageManager())
                && System.currentTimeMillis() % 3 == 0) {
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_spaceforce, null);
            new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                    .setView(dialogView)
                    .setPositiveButton(R.string.dialog_btn_install, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which){
                            AppUtils.openStorePage(context, "com.bsoftstudio.spaceforce.alienwar");
                        }
                    })
                    .setNegativeButton(R.string.dialog_btn_cancel, null)
                    .show();
        }
    }
}
