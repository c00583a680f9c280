/*
 * Stand-in for the Google Mobile Ads SDK (not served in a version with UnifiedNativeAd; an ad
 * service is not rebuilt here). Only the members the app calls. A load answers on the main thread
 * with a plain test ad through the listener the caller gave.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A plain view in the banner's place. */
public class AdView extends FrameLayout {

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onAdLoaded();
            }
        });
    }
}
