// Stand-in for the ad service's interstitial (see README): it never loads, so it never shows.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        adRequest.answerNoFill(adUnitId, adListener);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
