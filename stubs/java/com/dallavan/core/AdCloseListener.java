// Stand-in for the maker's ad library (not served): told when an interstitial is closed.
package com.dallavan.core;

public interface AdCloseListener {
    void onAdClosed();
}
