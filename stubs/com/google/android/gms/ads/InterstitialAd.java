// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad server is reached,
// and every ad request ends with no fill.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private boolean loading;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        // Always false here, whereas the real class gives true once an ad has loaded.
        return false;
    }

    public void loadAd(AdRequest adRequest) {
        loading = true;
        AdRequest.answerNoFill(new Runnable() {
            @Override
            public void run() {
                loading = false;
            }
        });
    }

    /** Never reached: no ad is ever loaded. */
    public void show() {
    }
}
