// Plain stand-in for the Ixnedor SDK (not the real SDK), for building and running this project.
package com.ixnedor.sdk.adsbase;

import android.content.Context;
import com.ixnedor.sdk.adsbase.adlisteners.AdDisplayListener;
import com.ixnedor.sdk.adsbase.adlisteners.AdEventListener;
import com.ixnedor.sdk.adsbase.adlisteners.OnUserRewardedListener;
import com.ixnedor.sdk.adsbase.model.AdPreferences;

/** A fullscreen ad: show reports displayed, the reward (rewarded video), then hidden. */
public class IxnedorInterstitialAd extends Ad {
    public enum AdMode { AUTOMATIC, FULLPAGE, VIDEO, REWARDED_VIDEO }

    private AdMode mode;
    private OnUserRewardedListener rewardedListener;

    public IxnedorInterstitialAd(Context context) {
        super(context);
    }

    public boolean loadAd(AdMode mode, AdPreferences preferences, AdEventListener listener, String adm) {
        this.mode = mode;
        return load(preferences, listener, adm);
    }

    public boolean loadAd(AdMode mode, AdPreferences preferences, AdEventListener listener) {
        return loadAd(mode, preferences, listener, null);
    }

    public void setOnUserRewardedListener(OnUserRewardedListener listener) {
        rewardedListener = listener;
    }

    public boolean showAd(final AdDisplayListener listener) {
        if (!consume()) {
            setNotDisplayedReason("AD_NOT_READY");
            return false;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.adDisplayed(IxnedorInterstitialAd.this);
                }
                if (mode == AdMode.REWARDED_VIDEO && rewardedListener != null) {
                    rewardedListener.onUserRewarded();
                }
                if (listener != null) {
                    listener.adHidden(IxnedorInterstitialAd.this);
                }
            }
        });
        return true;
    }
}
