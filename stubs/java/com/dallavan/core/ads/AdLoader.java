// Plain stand-in for the maker's native ad loader (not served): no ad is served, the container stays empty.
package com.dallavan.core.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdLoader {
    public AdLoader(Context context) {
    }

    public AdLoader setAdUnitId(String adUnitId) {
        return this;
    }

    public AdLoader setContainer(FrameLayout container) {
        return this;
    }

    public AdLoader build() {
        return this;
    }

    public void load() {
    }
}
