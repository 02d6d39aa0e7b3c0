// Small working stand-in for the Google Drive API (not served), under the names the code uses:
// a folder is files/drive/<its resource id>/ in the app's own storage, and an upload writes there.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

/** A folder's id: its resource id, also in an encoded form that decodeFromString reads back. */
public final class DriveId implements Parcelable {
    private static final String PREFIX = "DriveId:";
    private final String resourceId;

    public DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String encodeToString() {
        return PREFIX + resourceId;
    }

    public static DriveId decodeFromString(String encoded) {
        if (encoded == null || !encoded.startsWith(PREFIX)) {
            throw new IllegalArgumentException("not a DriveId: " + encoded);
        }
        return new DriveId(encoded.substring(PREFIX.length()));
    }

    public h asDriveFolder() {
        return new h(resourceId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resourceId);
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel source) {
            return new DriveId(source.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
