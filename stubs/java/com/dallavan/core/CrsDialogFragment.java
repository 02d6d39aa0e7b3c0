// Plain stand-in for the maker's "more apps" cross-promotion dialog (not served).
package com.dallavan.core;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class CrsDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle("More apps")
                .setMessage("More apps from this maker are on the store.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
