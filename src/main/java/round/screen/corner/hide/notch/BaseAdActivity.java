/*
 * Shares banner and interstitial ad handling among the activities that extend it. A subclass calls
 * setupBannerAd after setContentView, and the lifecycle overrides then pause, resume and destroy
 * that banner, skipping it while adView is still null. For full-screen ads the subclass calls
 * setupInterstitialAd once, which creates the ad and starts the first load. It later calls
 * showInterstitialAd, which shows the ad only once loading has finished, and loadInterstitialAd to
 * fetch another.
 */
package round.screen.corner.hide.notch;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdActivity extends AppCompatActivity {
    protected AdView adView;
    protected InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected void setupBannerAd() {
        // The SDK is initialized and the listed devices are registered as test devices before the
        // banner's request is built, so requests from those devices are treated as test requests.
        MobileAds.initialize(this, getString(R.string.ad_app_id));

        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add("323D8A1C1A98CCC65B0FA0CAE102F8B4");
        testDeviceIds.add("6578C4D736F31B1B65420E9219901479");
        testDeviceIds.add("A64ADDFD61CF1F28D65F9DDFD0828DD9");
        testDeviceIds.add("1C8363C50280FBBDC399DAB4273DB4AD");
        testDeviceIds.add("A154A534D0590186837DFF26B45BE77D");

        RequestConfiguration.Builder configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds);
        MobileAds.setRequestConfiguration(configuration.build());

        // Requires setContentView to have run already, because the view is looked up in the
        // inflated layout.
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // Hide the banner until an ad has actually been loaded.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (adView != null) {
                    // View.GONE removes the banner from layout, so surrounding views take its
                    // space.
                    adView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    protected void setupInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        loadInterstitialAd();
    }

    /**
     * Must run after setupInterstitialAd, because interstitialAd is used here without a null
     * check. No new request is made while one is still loading.
     */
    protected void loadInterstitialAd() {
        if (!interstitialAd.isLoading()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    protected boolean showInterstitialAd() {
        // Returns false and shows nothing if setup never ran or no ad has finished loading. A
        // shown ad is not reloaded here.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }

}
