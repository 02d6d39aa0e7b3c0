/*
 * Base for plain fragments that show an AlertDialog. It keeps the context from onAttach so
 * getContext returns it. It remembers the dialog from showDialog so that onPause can close it
 * while the app-lock preference is on.
 */
package com.dallavan.callrecorder.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.dallavan.callrecorder.helpers.AppUtils;
import com.bstech.recorder.auto.callrecorder.R;

public abstract class BaseDialogFragment extends Fragment {

    protected AlertDialog alertDialog = null;
    protected Context context = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public Context getContext() {
        if (context != null) return context;
        return super.getContext();
    }

    @Override
    public void onPause() {
        if (AppUtils.getPreferences(getActivity()).getBoolean("enable_app_lock", false)) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
        super.onPause();
    }

    public void showDialog(AlertDialog.Builder builder) {
        // Replaces the remembered dialog, so an earlier one still on screen is no longer closed by
        // onPause.
        alertDialog = builder.create();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        alertDialog.show();
    }

    public void goBack() {
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
