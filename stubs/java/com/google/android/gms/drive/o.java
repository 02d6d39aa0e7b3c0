// Small working stand-in for the Google Drive API (not served), under the names the code uses:
// a folder is files/drive/<its resource id>/ in the app's own storage, and an upload writes there.
package com.google.android.gms.drive;

/** A file's metadata, read back from the file that was written. */
public final class o {
    final String title;
    final String mimeType;
    final long size;

    o(String title, String mimeType, long size) {
        this.title = title;
        this.mimeType = mimeType;
        this.size = size;
    }
}
