// Plain stand-in for the maker's ad library (not served): with no ad to show, an interstitial
// reports itself closed at once, so the flow behind it goes on.
package com.dallavan.core;

import android.app.Activity;

public class InterstitialAd {
    private final AdCloseListener listener;

    private InterstitialAd(AdCloseListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    public static class InterstitialAdBuilder {
        private final AdCloseListener listener;

        public InterstitialAdBuilder(Activity activity, String adUnitId, AdCloseListener listener) {
            this.listener = listener;
        }

        public InterstitialAdBuilder setCancelable(boolean cancelable) {
            return this;
        }

        public InterstitialAd build() {
            return new InterstitialAd(listener);
        }
    }
}
