/* Stand-in for the ad service's SDK, which is not rebuilt here: no ad is ever loaded or shown. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * An empty banner that takes no room: loadAd fills nothing.
 */
public class AdView extends View {
    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        // The real AdView fetches and shows a banner on loadAd.
        setVisibility(GONE);
    }

    public void loadAd() {
    }
}
