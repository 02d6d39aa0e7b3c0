// Small working stand-in for the Google Drive API (not served), under the names the code uses:
// a folder is files/drive/<its resource id>/ in the app's own storage, and an upload writes there.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/** The Drive calls: the folder chooser (a()), new contents (a(client)) and the root folder (b). */
public final class d {
    d() {
    }

    public FolderChooser a() {
        return new FolderChooser();
    }

    public PendingResult<a> a(GoogleApiClient client) {
        return new PendingResult<>(new a(new f()));
    }

    public h b(GoogleApiClient client) {
        return new h("root");
    }

    /** New contents for a file. */
    public static final class a implements com.google.android.gms.common.api.Result {
        private final f contents;

        a(f contents) {
            this.contents = contents;
        }

        @Override
        public Status getStatus() {
            return Status.SUCCESS;
        }

        public f a() {
            return contents;
        }
    }

    /** Opens FolderChooserActivity, whose result carries "response_drive_id". */
    public static final class FolderChooser {
        /**
         * Types ignored here; the Drive chooser lists only those types.
         */
        public FolderChooser a(String[] mimeTypes) {
            return this;
        }

        public IntentSender a(GoogleApiClient client) {
            Context context = client.getContext();
            Intent intent = new Intent(context, FolderChooserActivity.class);
            return PendingIntent.getActivity(context, 198, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender();
        }
    }
}
