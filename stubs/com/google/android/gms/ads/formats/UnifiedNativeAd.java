/*
 * Stand-in for the Google Mobile Ads SDK (not served in a version with UnifiedNativeAd; an ad
 * service is not rebuilt here). Only the members the app calls. A load answers on the main thread
 * with a plain test ad through the listener the caller gave.
 */
package com.google.android.gms.ads.formats;

/** The test ad: a headline, body and call to action; no icon, rating or advertiser. */
public class UnifiedNativeAd extends NativeAd {

    private final String headline;
    private final String body;
    private final String callToAction;

    public UnifiedNativeAd(String headline, String body, String callToAction) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public NativeAd.Image getIcon() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public String getAdvertiser() {
        return null;
    }

    public void destroy() {
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }
}
