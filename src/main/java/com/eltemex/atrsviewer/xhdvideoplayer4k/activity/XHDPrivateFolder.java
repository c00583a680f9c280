/*
 * Guards the private list behind a PIN kept in SettingsStore, where the literal text "null" marks
 * an empty slot, and shows a native ad in the screen's linear container. onCreate finds the views
 * and reads the store, then updateStatusText picks one of three modes from the PIN slot and the
 * confirm slot: set a new PIN, confirm it, or enter it. Setting a PIN takes two visits: the first
 * entry is parked in the confirm slot and the activity restarts, so the next visit sees a filled
 * confirm slot and asks for the same PIN again. A matching confirmation or a correct entry opens
 * XHDPrivateListActivity and finishes this screen.
 */
package com.eltemex.atrsviewer.xhdvideoplayer4k.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ad.NativeAdHolder;
import app.video.player.core.util.AdHelper;
import app.util.AppUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.eltemex.atrsviewer.xhdvideoplayer4k.R;
import com.eltemex.atrsviewer.xhdvideoplayer4k.classes.SettingsStore;
import com.eltemex.atrsviewer.xhdvideoplayer4k.customview.XHDPrivateLock;

public class XHDPrivateFolder extends AppCompatActivity
{
    /**
     * Mode flags set by updateStatusText, which sets at most one of them; when both are false, an
     * entry is checked against storedPin.
     */
    public boolean settingNewPin;
    public boolean confirmingPin;
    public SettingsStore pinPreferences;
    public XHDPrivateLock pinLock;
    private ImageView backButton;
    private TextView statusText;
    /**
     * Filled with the saved PIN only in enter mode; in the other two modes it keeps the text
     * "null".
     */
    public String storedPin = "null";
    UnifiedNativeAd nativeAd;

    private void initExtras() {}

    private void findViews()
    {
        pinLock = findViewById(R.id.et_private_pin);
        backButton = findViewById(R.id.img_back_privateFolder);
        statusText = findViewById(R.id.tv_private);
    }

    private void setPinListener()
    {
        try {
            pinLock.setOnPinEnteredListener(new XHDPrivateLock.PinEnteredListener() {
                @Override
                public void onPinEntered(CharSequence pin) {
                    // First entry in set mode: the PIN goes into the confirm slot, and the restart
                    // makes updateStatusText read that slot and switch to confirm mode.
                    if (settingNewPin) {
                        settingNewPin = false;
                        pinPreferences.setPrivatePinConfirm(pin.toString());
                        restartActivity();
                    } else if (!confirmingPin && pinPreferences.getPrivatePin().equalsIgnoreCase("null")) {
                        // No stored PIN to check against: ignore the entry
                        return;
                    } else if (confirmingPin && !pinPreferences.getPrivatePinConfirm().equalsIgnoreCase(pin.toString()))
                        showWrongPin();
                    else if (confirmingPin) {
                        // The confirmation matched the parked PIN, compared case-insensitively.
                        // Resetting the confirm slot and saving the PIN means the next visit lands
                        // in enter mode.
                        confirmingPin = false;
                        pinPreferences.setPrivatePinConfirm("null");
                        pinPreferences.setPrivatePin(pin.toString());
                        AppUtils.showMessage(XHDPrivateFolder.this, getString(R.string.pin_is_set));
                        openPrivateList();
                    } else if (!pin.toString().equals(storedPin)) {
                        // Enter mode compares exactly with the PIN read in updateStatusText. For
                        // example, a stored 1234 and an entry of 1243 shows the error and keeps
                        // the screen open.
                        showWrongPin();
                    } else {
                        openPrivateList();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            AppUtils.showMessage(XHDPrivateFolder.this,"Some Error Occurs");
        }
    }

    /**
     * Runs only when AdHelper allows ads. The loaded ad is kept in nativeAd so that onDestroy can
     * release it.
     */
    private void loadNativeAd() {
        final LinearLayout adContainer = findViewById(R.id.linear);
        if (AdHelper.canLoadAds(this)) {
            AdLoader.Builder builder = new AdLoader.Builder(this, getResources().getString(R.string.native_ad_unit_id))
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            nativeAd = unifiedNativeAd;
                            if (nativeAd != null) {

                                // The holder registers the layout's asset views on the ad view.
                                UnifiedNativeAdView adView = new NativeAdHolder(getLayoutInflater()
                                        .inflate(R.layout.nativad, null)).adView;

                                populateAdView(nativeAd, adView);

                                // The container is emptied first, so the new ad replaces whatever
                                // was shown there before.
                                adContainer.removeAllViews();
                                adContainer.addView(adView);

                            }
                        }
                    });
            builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {

                }
            });
            AdLoader adLoader = builder.build();
            AdRequest.Builder adRequest = new AdRequest.Builder();
            // The configured test device is added to every request built here.
            adRequest.addTestDevice(getResources().getString(R.string.test_device_ID));
            adLoader.loadAd(adRequest.build());
        }
    }

    private void setBackClickListener()
    {
        backButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Clearing the confirm slot abandons a half-finished setup, so if no PIN was saved
                // yet, the next visit starts again in set mode.
                pinPreferences.setPrivatePinConfirm("null");
                XHDPrivateFolder.this.onBackPressed();
            }
        });
    }

    private void initPinPreferences()
    {
        pinPreferences = new SettingsStore(this);
    }

    private void updateStatusText()
    {
        // Both slots empty means no PIN exists yet. A filled confirm slot means the first entry
        // was given and must be repeated. Otherwise a PIN is saved and must be entered.
        if ((pinPreferences.getPrivatePin().equalsIgnoreCase("null")) && (this.pinPreferences.getPrivatePinConfirm().equalsIgnoreCase("null")))
        {
            this.settingNewPin = true;
            this.statusText.setText(R.string.set_your_pin);
        }
        else if (!this.pinPreferences.getPrivatePinConfirm().equalsIgnoreCase("null"))
        {
            this.confirmingPin = true;
            this.statusText.setText(R.string.conform_pin);
        }
        else
        {
            this.storedPin = pinPreferences.getPrivatePin();
            this.statusText.setText(R.string.please_enter_pin);
        }
    }

    /**
     * Sets the headline, body and call-to-action text. It hides the icon, rating and advertiser
     * views when the ad lacks those assets and shows them when it has them. It binds the ad to the
     * view with setNativeAd only after the views are filled.
     */
    public static void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        NativeAd.Image icon = nativeAd.getIcon();

        if (icon == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);

    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xhdactivity_private_fdr);
        findViews();
        initPinPreferences();
        initExtras();
        updateStatusText();
        setBackClickListener();
        setPinListener();
        loadNativeAd();
    }

    public void onResume()
    {
        super.onResume();
    }

    public void onDestroy()
    {
        // The loaded native ad is released with the screen that shows it.
        if (nativeAd != null) nativeAd.destroy();
        super.onDestroy();
    }

    public void restartActivity()
    {
        // A fresh copy of this screen runs onCreate again and re-reads both slots; finishing this
        // one keeps only one copy on the back stack.
        startActivity(new Intent(this, XHDPrivateFolder.class));
        finish();
    }

    public void openPrivateList()
    {
        Intent intent = new Intent(this, XHDPrivateListActivity.class);
        intent.putExtra("FROM", "private");
        startActivity(intent);
        finish();
    }

    public void showWrongPin()
    {
        // Marks the lock as in error and shows the message on it, then clears the entered text
        // after 500 ms so a new PIN can be typed.
        pinLock.setError(true);
        AppUtils.showMessageOnView(XHDPrivateFolder.this, this.pinLock, "WRONG PIN TRY AGAIN");
        this.pinLock.postDelayed(new Runnable()
        {
            public void run()
            {
                pinLock.setText(null);
            }
        }, 500L);
    }
}
