// Stand-in for the Google Mobile Ads SDK, which is not served here: no ad service, no network.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
        // Nothing to set up: the stand-in reaches no ad service.
    }
}
