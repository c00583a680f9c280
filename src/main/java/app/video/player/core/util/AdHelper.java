/*
 * Loads a banner into an AdView. It hides the banner when offline or when loading fails, and hides
 * the accompanying text view once an ad arrives.
 */
package app.video.player.core.util;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import app.util.AppUtils;

/**
 * Ads are only requested while the device is online. The banner's text stands in its place until
 * an ad has loaded.
 */
public class AdHelper {

    private final Context context;

    private AdHelper(Context context) {
        this.context = context;
    }

    /**
     * Makes a new helper on each call; nothing is cached between calls.
     */
    public static AdHelper get(Context context) {
        return new AdHelper(context);
    }

    public static boolean canLoadAds(Context context) {
        return AppUtils.isOnline(context);
    }

    public void loadBanner(final AdView adView, final TextView textView) {
        // When offline, the banner is hidden and no request is sent; the text view keeps its
        // current visibility.
        if (!canLoadAds(context)) {
            adView.setVisibility(View.GONE);
            return;
        }
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                textView.setVisibility(View.GONE);
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Only the banner is hidden on failure; the text view stays as it was.
                adView.setVisibility(View.GONE);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }
}
