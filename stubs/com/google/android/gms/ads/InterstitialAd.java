// Stand-in for the Google Mobile Ads SDK, which is not served here: no network. An ad asked for
// with loadAd is ready at once, and show() closes it at once, as a user closing the ad would.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener mAdListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        // No ad service to name the unit to.
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        mLoaded = true;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (!mLoaded) return;
        mLoaded = false;
        // The listener runs inside show(); the SDK calls it when the user closes the ad.
        if (mAdListener != null) mAdListener.onAdClosed();
    }
}
