// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad server is reached,
// and every ad request ends with no fill.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    /** Answers a request as the ad server would with no ad: later, on the main thread. */
    static void answerNoFill(Runnable answer) {
        // The failure comes only after loadAd has returned, as a real load does.
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
