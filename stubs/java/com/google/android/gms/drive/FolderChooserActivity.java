// Small working stand-in for the Google Drive API (not served), under the names the code uses:
// a folder is files/drive/<its resource id>/ in the app's own storage, and an upload writes there.
package com.google.android.gms.drive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/** The folder chooser: the user names a folder, and its DriveId goes back as "response_drive_id". */
public class FolderChooserActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText name = new EditText(this);
        name.setText("CallRecorder");
        Button choose = new Button(this);
        choose.setText(android.R.string.ok);
        choose.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("response_drive_id",
                    new DriveId(name.getText().toString().trim())));
            finish();
        });
        layout.addView(name);
        layout.addView(choose);
        setContentView(layout);
    }
}
