// Stand-in for the Google Mobile Ads SDK: there is no network here, so no full-screen ad ever loads
// and every load is reported as failed to the listener set at that time.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (adListener != null) {
            // 2 is the network error, as an offline device reports it.
            adListener.onAdFailedToLoad(2);
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
