/*
 * Holds one native-ad row of a RecyclerView. It registers the row's asset views on the ad view
 * once, when the holder is created, so NativeAdBinder only has to pass it an ad.
 */
package app.ad;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.eltemex.atrsviewer.xhdvideoplayer4k.R;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

/**
 * Row holder of the nativad layout, with its asset views registered on the ad view.
 */
public class NativeAdHolder extends RecyclerView.ViewHolder {

    public UnifiedNativeAdView adView;

    public NativeAdHolder(View itemView) {
        super(itemView);
        // The row's root view must itself be a UnifiedNativeAdView, or this cast throws.
        adView = (UnifiedNativeAdView) itemView;
        adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
    }
}
