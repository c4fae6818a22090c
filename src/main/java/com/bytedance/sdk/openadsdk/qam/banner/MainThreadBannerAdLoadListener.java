/*
 * Forwards banner load callbacks to a wrapped listener on the main thread through
 * ThreadUtils.runOnMainThread, and does nothing when the wrapped listener is null. Errors get a
 * default message when none is given. Loaded callbacks cast their Object argument to PAGBannerAd
 * and go through dispatchLoaded, which callers can also invoke directly with a typed ad.
 */
package com.bytedance.sdk.openadsdk.qam.banner;

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener;
import com.bytedance.sdk.openadsdk.utils.ThreadUtils;

public class MainThreadBannerAdLoadListener implements PAGBannerAdLoadListener {

    private final PAGBannerAdLoadListener listener;

    public MainThreadBannerAdLoadListener(PAGBannerAdLoadListener listener) {
        this.listener = listener;
    }


    @Override
    public void onError(final int code, String message) {
        if (listener == null) {
            return;
        }
        if (message == null) {
            message = "Unknown exception.";
        }

        final String errorMessage = message;
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onError(code, errorMessage);
            }
        });
    }

    @Override
    public void onAdLoaded(Object o) {
        // The cast throws ClassCastException before anything is posted if o is not a PAGBannerAd.
        dispatchLoaded((PAGBannerAd) o);
    }

    public void dispatchLoaded(final PAGBannerAd ad) {
        if (listener == null) {
            return;
        }
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoaded(ad);
            }
        });
    }
}
