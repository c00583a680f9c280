/*
 * Stand-in for the Google Mobile Ads SDK (not served in a version with UnifiedNativeAd; an ad
 * service is not rebuilt here). Only the members the app calls. A load answers on the main thread
 * with a plain test ad through the listener the caller gave.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
