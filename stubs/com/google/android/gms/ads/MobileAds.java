// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad server is reached,
// and every ad request ends with no fill.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static String appId;
    private static RequestConfiguration requestConfiguration;

    public static void initialize(Context context, String applicationId) {
        // Only stores the id, whereas the real call initializes the SDK.
        appId = applicationId;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}
