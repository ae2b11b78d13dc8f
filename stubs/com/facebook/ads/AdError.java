/* Stand-in for the ad service's SDK, which is not rebuilt here: no ad is ever loaded or shown. */
package com.facebook.ads;

public class AdError {
    /**
     * Carries no error code or message here, unlike the SDK's AdError.
     */
    public static final AdError NO_FILL = new AdError();
}
