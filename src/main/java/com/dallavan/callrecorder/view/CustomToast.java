package com.dallavan.callrecorder.view;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's one toast helper. A null context (a screen already gone) shows nothing.
 */
public class CustomToast {
    public static void show(Context context, CharSequence text, int duration) {
        if (context != null) {
            Toast.makeText(context, text, duration).show();
        }
    }

    /**
     * The resource is looked up only after the null check, so a screen that is gone can't make
     * this throw.
     */
    public static void show(Context context, int resId, int duration) {
        if (context != null) {
            show(context, context.getString(resId), duration);
        }
    }
}
