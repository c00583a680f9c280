/*
 * Fills a recycled ad row with a loaded native ad by handing the holder's ad view to
 * XHDPrivateFolder.populateAdView.
 */
package app.ad;

import com.eltemex.atrsviewer.xhdvideoplayer4k.activity.XHDPrivateFolder;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class NativeAdBinder {

    public static void bind(NativeAdHolder holder, UnifiedNativeAd ad) {
        XHDPrivateFolder.populateAdView(ad, holder.adView);
    }
}
