// Plain stand-in for the maker's ad library (not served): it serves no ad, so load and show do nothing.
package com.dallavan.core;

import android.app.Activity;

public class AdManager {
    private AdManager() {
    }

    public static AdManager with(Activity activity) {
        return new AdManager();
    }

    public AdManager setAdUnitId(String adUnitId) {
        return this;
    }

    public AdManager setDebug(boolean debug) {
        return this;
    }

    public void load() {
    }

    public void show() {
    }
}
