// Plain stand-in for Google Mobile Ads (not the real SDK), for building and running this project.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;

/**
 * A preloaded fullscreen ad: show reports shown, impression, dismissed. No paid event is sent
 * (the stand-in has no revenue data).
 */
public final class InterstitialAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    /**
     * The activity argument is ignored and nothing is drawn. Dismissal follows at once in the same
     * task, unlike Google Mobile Ads, which shows a fullscreen screen and reports dismissal only
     * when the user closes it.
     */
    public void show(Activity activity) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                FullScreenContentCallback callback = fullScreenContentCallback;
                if (shown) {
                    if (callback != null) {
                        callback.onAdFailedToShowFullScreenContent(
                                new AdError(3, "The ad has already been shown.", "com.google.android.gms.ads"));
                    }
                    return;
                }
                shown = true;
                if (callback != null) {
                    callback.onAdShowedFullScreenContent();
                    callback.onAdImpression();
                }

                if (callback != null) {
                    callback.onAdDismissedFullScreenContent();
                }
            }
        });
    }
}
