package com.dallavan.callrecorder.helpers;

import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

public class UriUtils {
    /**
     * Turns a storage tree URI ("primary:Music/Calls") into a file path. Only the primary volume
     * resolves; any other volume gives "/".
     */
    public static String getFullPathFromTreeUri(Uri treeUri) {
        if (treeUri == null) {
            return null;
        }
        String docId = DocumentsContract.getTreeDocumentId(treeUri);
        // The limit of 2 keeps any later colons inside the path. A docId with no colon leaves only
        // parts[0].
        String[] parts = docId.split(":", 2);
        if (!"primary".equalsIgnoreCase(parts[0])) {
            return "/";
        }
        String volume = Environment.getExternalStorageDirectory().getAbsolutePath();
        // "primary:" or a bare "primary" is the volume root itself.
        if (parts.length < 2 || parts[1].isEmpty()) {
            return volume;
        }
        return volume + File.separator + parts[1];
    }
}
