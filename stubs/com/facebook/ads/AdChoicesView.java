/* Stand-in for the ad service's SDK, which is not rebuilt here: no ad is ever loaded or shown. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdChoicesView extends View {
    /**
     * Draws nothing here, unlike the SDK's AdChoices icon.
     */
    public AdChoicesView(Context context, NativeAd ad, boolean expandable) {
        super(context);
    }
}
