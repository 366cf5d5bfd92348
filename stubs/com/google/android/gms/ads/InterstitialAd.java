// Stand-in for the AdMob interstitial, an ad service that is not rebuilt here: it fetches and
// shows nothing, but reports itself loaded when asked to load and closed when shown, so the
// app's own ad counting runs.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener = new AdListener() {};

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Reports loaded at once, inside the call; AdMob reports later.
        listener.onAdLoaded();
    }

    public void show() {
        listener.onAdClosed();
    }
}
