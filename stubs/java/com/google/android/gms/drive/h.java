// Small working stand-in for the Google Drive API (not served), under the names the code uses:
// a folder is files/drive/<its resource id>/ in the app's own storage, and an upload writes there.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** A folder. a(client, changes, contents) makes a file in it. */
public final class h {
    private final String resourceId;

    h(String resourceId) {
        this.resourceId = resourceId;
    }

    public PendingResult<a> a(GoogleApiClient client, q changes, f contents) {
        File folder = new File(client.getContext().getFilesDir(), "drive" + File.separator + resourceId);
        File file = new File(folder, changes.title);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return new PendingResult<>(new a(new Status(7, "can't make " + folder), null));
        }
        // Same title overwrites the earlier file; Drive would keep both as separate files.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(contents.toByteArray());
        } catch (IOException e) {
            return new PendingResult<>(new a(new Status(7, e.toString()), null));
        }
        return new PendingResult<>(new a(Status.SUCCESS, new DriveFile(file, changes.mimeType)));
    }

    /** The file made in a folder. */
    public static final class a implements com.google.android.gms.common.api.Result {
        private final Status status;
        private final DriveFile file;

        a(Status status, DriveFile file) {
            this.status = status;
            this.file = file;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveFile a() {
            return file;
        }
    }
}
