// Small working stand-in for Google Play services (not served): the client connects at once,
// signed in as the device's user; see com.google.android.gms.drive for the Drive part.
package com.google.android.gms.common.api;

public final class Status {
    public static final Status SUCCESS = new Status(0, null);

    private final int code;

    /** A code other than 0 is a failure; the message says why. */
    public Status(int code, String message) {
        // Message dropped, unlike Play services.
        this.code = code;
    }

    public boolean isSuccess() {
        return code == 0;
    }
}
