// Small working stand-in for the Google Drive API (not served), under the names the code uses:
// a folder is files/drive/<its resource id>/ in the app's own storage, and an upload writes there.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Status;

public final class j {
    private j() {
    }

    /** A file's metadata, read back. */
    public static final class a implements com.google.android.gms.common.api.Result {
        private final Status status;
        private final o metadata;

        a(Status status, o metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public o a() {
            return metadata;
        }
    }
}
