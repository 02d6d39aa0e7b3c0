// Small working stand-in for Google Play services (not served): the client connects at once,
// signed in as the device's user; see com.google.android.gms.drive for the Drive part.
package com.google.android.gms.common.api;

public final class Api {
    public Api(String name) {
    }
}
