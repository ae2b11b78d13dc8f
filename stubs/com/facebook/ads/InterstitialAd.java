/* Stand-in for the ad service's SDK, which is not rebuilt here: no ad is ever loaded or shown. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.EnumSet;

/**
 * Every load answers no ad through onError, posted to the main looper, so a listener set right
 * after loadAd still gets it.
 */
public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(EnumSet<CacheFlag> flags) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onError(InterstitialAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    /**
     * Always false here; the SDK's show displays a loaded interstitial and returns true.
     */
    public boolean show() {
        return false;
    }

    public void destroy() {
        listener = null;
    }
}
