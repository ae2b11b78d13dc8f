/* Stand-in for the ad service's SDK, which is not rebuilt here: no ad is ever loaded or shown. */
package com.facebook.ads;

import android.content.Context;

/**
 * Loads like NativeAd: always no ad.
 */
public class NativeBannerAd extends NativeAd {
    public NativeBannerAd(Context context, String placementId) {
        // In the SDK both classes extend NativeAdBase instead.
        super(context, placementId);
    }
}
