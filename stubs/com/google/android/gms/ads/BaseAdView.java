// Plain stand-in for Google Mobile Ads (not the real SDK), for building and running this project.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A banner view: a load needs an ad unit id and a size; a loaded banner reports its impression once
 * attached to a window. No paid event is sent (the stand-in has no revenue data).
 */
public abstract class BaseAdView extends FrameLayout {
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private String adUnitId;
    private AdSize adSize;
    private ResponseInfo responseInfo;
    private boolean loaded;
    private boolean impressionSent;
    private boolean paused;

    protected BaseAdView(Context context) {
        super(context);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null && loaded) {
                    adListener.onAdClicked();
                }
            }
        });
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /**
     * The request argument is ignored here, unlike Google Mobile Ads, which sends it with the ad
     * request. A blank ad unit id or an unset size reaches onAdFailedToLoad in this stub, while
     * the real SDK throws IllegalStateException when the size or unit id is not set before loadAd.
     */
    public void loadAd(AdRequest request) {
        MobileAds.MAIN.post(new Runnable() {
            @Override
            public void run() {
                LoadAdError error = MobileAds.loadError(adUnitId);
                if (error == null && adSize == null) {
                    error = new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "ad size is not set", MobileAds.ERROR_DOMAIN, null);
                }
                if (error != null) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(error);
                    }
                    return;
                }
                responseInfo = ResponseInfo.create();
                loaded = true;
                impressionSent = false;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
                if (isAttachedToWindow()) {
                    reportImpression();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) {
            reportImpression();
        }
    }

    private void reportImpression() {
        if (!impressionSent && !paused && adListener != null) {
            impressionSent = true;
            adListener.onAdImpression();
        }
    }

    /** While paused, the view reports no impression. */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (loaded && isAttachedToWindow()) {
            reportImpression();
        }
    }

    public void destroy() {
        loaded = false;
        adListener = null;
        onPaidEventListener = null;
    }
}
