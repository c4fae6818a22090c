// Plain stand-in for the Pangle SDK (not the real SDK), for building and running this project.
package com.bytedance.sdk.openadsdk.api.interstitial;

/**
 * Load callbacks. The SDK delivers the loaded ad through {@link #onAdLoaded(Object)}, which hands it
 * on to the typed {@link #onAdLoaded(PAGInterstitialAd)}; implement either one.
 */
public interface PAGInterstitialAdLoadListener {
    void onError(int code, String message);

    default void onAdLoaded(PAGInterstitialAd ad) {
    }

    default void onAdLoaded(Object ad) {
        onAdLoaded((PAGInterstitialAd) ad);
    }
}
