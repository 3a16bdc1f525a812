// Stand-in for the Google Mobile Ads SDK, which is not served here: told when an ad is closed.
package com.google.android.gms.ads;

public abstract class AdListener {

    /**
     * Only onAdClosed here; the SDK listener has more callbacks.
     */
    public void onAdClosed() {
    }
}
