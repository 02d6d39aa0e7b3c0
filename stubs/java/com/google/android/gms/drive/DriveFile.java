// Small working stand-in for the Google Drive API (not served), under the names the code uses:
// a folder is files/drive/<its resource id>/ in the app's own storage, and an upload writes there.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

/** A file that was made; b(client) reads its metadata back. */
public final class DriveFile {
    private final File file;
    private final String mimeType;

    DriveFile(File file, String mimeType) {
        this.file = file;
        this.mimeType = mimeType;
    }

    public PendingResult<j.a> b(GoogleApiClient client) {
        if (!file.isFile()) {
            return new PendingResult<>(new j.a(new Status(8, "gone: " + file), null));
        }
        return new PendingResult<>(new j.a(Status.SUCCESS, new o(file.getName(), mimeType, file.length())));
    }
}
