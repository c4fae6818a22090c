// Plain stand-in for the Verve HyBid SDK (not the real SDK), for building and running this project.
package net.pubnative.lite.sdk.rewarded;

import android.content.Context;
import net.pubnative.lite.sdk.HyBid;
import net.pubnative.lite.sdk.HyBidError;
import net.pubnative.lite.sdk.HyBidErrorCode;

/** A rewarded ad: show reports opened, the reward, then closed. */
public class HyBidRewardedAd {
    public interface Listener {
        void onRewardedLoaded();

        void onRewardedLoadFailed(Throwable error);

        void onRewardedOpened();

        void onRewardedClosed();

        void onRewardedClick();

        void onReward();

        void onRewardedShowFailed(Throwable error);
    }

    private final Context context;
    private final String zoneId;
    private final String appToken;
    private Listener listener;
    private boolean mediation;
    private String mediationVendor;
    private volatile boolean ready;

    public HyBidRewardedAd(Context context, String zoneId, String appToken, Listener listener) {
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
                    listener.onRewardedLoadFailed(error);
                } else {
                    ready = true;
                    listener.onRewardedLoaded();
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This stub plays nothing: a ready ad fires opened, the reward and closed at once, while the
     * real HyBid SDK grants the reward only after the ad is watched and reports closed when the
     * user dismisses it.
     */
    public void show() {
        HyBid.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!ready) {
                    listener.onRewardedShowFailed(new HyBidError(HyBidErrorCode.EXPIRED_AD, "ad is not ready"));
                    return;
                }
                ready = false;
                listener.onRewardedOpened();
                listener.onReward();
                listener.onRewardedClosed();
            }
        });
    }

    public void destroy() {
        ready = false;
        listener = null;
    }
}
