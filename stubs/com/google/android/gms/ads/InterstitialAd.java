// Stand-in for Google Mobile Ads' InterstitialAd; the project only holds one.
package com.google.android.gms.ads;

/**
 * Never loads, so isLoaded stays false, unlike the library's ad.
 */
public class InterstitialAd {
    private boolean loaded;

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }
}
