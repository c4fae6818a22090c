/*
 * Forwards app-open ad load callbacks to a wrapped listener on the main thread through
 * ThreadUtils.runOnMainThread, and does nothing when the wrapped listener is null. A null error
 * message is replaced by a default text before posting. Loaded callbacks cast their Object
 * argument to PAGAppOpenAd and go through dispatchLoaded.
 */
package com.bytedance.sdk.openadsdk.qam.appopen;

import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdLoadListener;
import com.bytedance.sdk.openadsdk.utils.ThreadUtils;

public class MainThreadAppOpenAdLoadListener implements PAGAppOpenAdLoadListener {

    private final PAGAppOpenAdLoadListener listener;

    public MainThreadAppOpenAdLoadListener(PAGAppOpenAdLoadListener listener) {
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

        // The message parameter is reassigned above, so it is not effectively final; this final
        // copy is what lets the anonymous Runnable capture it.
        final String errorMessage = message;
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(code, errorMessage);
                }
            }
        });
    }

    @Override
    public void onAdLoaded(Object o) {
        dispatchLoaded((PAGAppOpenAd) o);
    }

    public void dispatchLoaded(final PAGAppOpenAd ad) {
        if (listener == null) {
            return;
        }
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded(ad);
                }
            }
        });
    }

}
