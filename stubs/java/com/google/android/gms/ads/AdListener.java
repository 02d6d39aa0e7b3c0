// Plain stand-in for the ad SDK's listener: onAdFailedToLoad, and a(), the loaded callback.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void a() {
    }
}
