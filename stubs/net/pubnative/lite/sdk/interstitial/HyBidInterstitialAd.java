// Plain stand-in for the Verve HyBid SDK (not the real SDK), for building and running this project.
package net.pubnative.lite.sdk.interstitial;

import android.content.Context;
import net.pubnative.lite.sdk.HyBid;
import net.pubnative.lite.sdk.HyBidError;
import net.pubnative.lite.sdk.HyBidErrorCode;

/** A fullscreen ad: show reports the impression, then the dismissal. */
public class HyBidInterstitialAd {
    public interface Listener {
        void onInterstitialLoaded();

        void onInterstitialLoadFailed(Throwable error);

        void onInterstitialImpression();

        void onInterstitialDismissed();

        void onInterstitialClick();

        void onInterstitialShowFailed(Throwable error);
    }

    private final Context context;
    private final String zoneId;
    private final String appToken;
    private Listener listener;
    private boolean mediation;
    private String mediationVendor;
    private volatile boolean ready;

    public HyBidInterstitialAd(Context context, String zoneId, String appToken, Listener listener) {
        this.context = context;
        this.zoneId = zoneId;
        this.appToken = appToken;
        this.listener = listener;
    }

    public void setMediation(boolean mediation) {
        this.mediation = mediation;
    }

    public void setMediationVendor(String vendor) {
        mediationVendor = vendor;
    }

    public void prepareAd(final String adm) {
        HyBid.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                HyBidError error = HyBid.checkAd(adm);
                if (error != null) {
                    listener.onInterstitialLoadFailed(error);
                } else {
                    ready = true;
                    listener.onInterstitialLoaded();
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This stub displays nothing: a ready ad fires the impression and then the dismissal at once
     * on the main looper, while the real HyBid SDK opens a fullscreen ad and reports the dismissal
     * only when the user closes it.
     */
    public void show() {
        HyBid.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!ready) {
                    listener.onInterstitialShowFailed(new HyBidError(HyBidErrorCode.EXPIRED_AD, "ad is not ready"));
                    return;
                }
                ready = false;
                listener.onInterstitialImpression();
                listener.onInterstitialDismissed();
            }
        });
    }

    public void destroy() {
        ready = false;
        listener = null;
    }
}
