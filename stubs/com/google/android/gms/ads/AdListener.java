// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad server is reached,
// and every ad request ends with no fill.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
