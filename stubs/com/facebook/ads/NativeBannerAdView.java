/* Stand-in for the ad service's SDK, which is not rebuilt here: no ad is ever loaded or shown. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeBannerAdView {
    public enum Type {
        HEIGHT_120
    }

    /**
     * An empty view: there is never an ad to render.
     */
    public static View render(Context context, NativeBannerAd ad, Type type) {
        // The SDK's render returns a filled banner layout.
        return new View(context);
    }
}
