// Small working stand-in for the Google Drive API (not served), under the names the code uses:
// a folder is files/drive/<its resource id>/ in the app's own storage, and an upload writes there.
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/** A file's contents, written before the file is made. */
public final class f {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public OutputStream e() {
        return bytes;
    }

    byte[] toByteArray() {
        return bytes.toByteArray();
    }
}
