/*
 * Stand-in for the Google Mobile Ads SDK (not served in a version with UnifiedNativeAd; an ad
 * service is not rebuilt here). Only the members the app calls. A load answers on the main thread
 * with a plain test ad through the listener the caller gave.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A plain view in the ad media's place. */
public class MediaView extends FrameLayout {

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
