// Plain stand-in for the Pangle SDK (not the real SDK), for building and running this project.
package com.bytedance.sdk.openadsdk.api.reward;

/**
 * Load callbacks. The SDK delivers the loaded ad through {@link #onAdLoaded(Object)}, which hands it
 * on to the typed {@link #onAdLoaded(PAGRewardedAd)}; implement either one.
 */
public interface PAGRewardedAdLoadListener {
    void onError(int code, String message);

    default void onAdLoaded(PAGRewardedAd ad) {
    }

    default void onAdLoaded(Object ad) {
        onAdLoaded((PAGRewardedAd) ad);
    }
}
