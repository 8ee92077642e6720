/*
 * Builds a fresh interstitial for the given activity, asks for one ad and shows it as soon as it
 * loads. Loading also moves the stored next-ad time AD_INTERVAL ahead, so code that compares
 * getNextAdTime with the clock holds further ads back. Closing the ad finishes the activity only
 * when the caller passed finishOnClose.
 */
package app.utils;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.concurrent.TimeUnit;

/* loads one interstitial and shows it once it has loaded; no ad (no fill, no network) leaves the app as it is */
public class LoadInterstitialAd {

    public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Five minutes in milliseconds. This is the unit of TimeInterval.getCurrentTime, so the sum in
     * onAdLoaded is itself a clock time.
     */
    public static final long AD_INTERVAL = TimeUnit.MINUTES.toMillis(5);

    private InterstitialAd interstitialAd;

    public void initializeAndShowAd(Activity activity, boolean finishOnClose) {
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(AD_UNIT_ID);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                UserDefaults defaults = new UserDefaults(activity.getApplicationContext());
                defaults.setNextAdTime(TimeInterval.getCurrentTime() + AD_INTERVAL);
                defaults.save();
                interstitialAd.show();
            }

            @Override
            public void onAdClosed() {
                if (finishOnClose) {
                    activity.finish();
                }
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
