// Plain stand-in for the Mintegral SDK (not the real SDK), for building and running this project.
package com.mbridge.msdk.newinterstitial.out;

import android.app.Activity;
import android.content.Context;
import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.mbridge.msdk.out.RewardInfo;

/** Loads an interstitial from a bid; show reports shown, completed, then closed. */
public class MBBidNewInterstitialHandler {
    private final Context context;
    private MBridgeIds ids;
    private NewInterstitialListener listener;
    private volatile boolean bidReady;

    public MBBidNewInterstitialHandler(Context context, String placementId, String unitId) {
        this.context = context;
        this.ids = new MBridgeIds(placementId, unitId, null);
    }

    public void setInterstitialVideoListener(NewInterstitialListener listener) {
        this.listener = listener;
    }

    public void loadFromBid(final String token) {
        MBridgeSDK.MAIN.post(new Runnable() {
            @Override
            public void run() {
                String error = MBridgeSDKFactory.loadError(token);
                if (error != null) {
                    if (listener != null) {
                        listener.onResourceLoadFail(ids, error);
                    }
                    return;
                }
                ids = new MBridgeIds(ids.getPlacementId(), ids.getUnitId(), token);
                bidReady = true;
                if (listener != null) {
                    listener.onLoadCampaignSuccess(ids);
                    listener.onResourceLoadSuccess(ids);
                }
            }
        });
    }

    public boolean isBidReady() {
        return bidReady;
    }

    /** The served creative's id; the stand-in serves none of its own. */
    public String getCreativeIdWithUnitId() {
        return null;
    }

    /**
     * Ignores the activity and shows nothing: it posts show, completion and a rewarded close back
     * to back, unlike the Mintegral SDK, which opens a fullscreen ad and reports these as the user
     * watches and closes it.
     */
    public void showFromBid(Activity activity) {
        MBridgeSDK.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!bidReady) {
                    listener.onShowFail(ids, "ad is not ready");
                    return;
                }
                bidReady = false;
                listener.onAdShow(ids);
                listener.onVideoComplete(ids);
                listener.onAdClose(ids, new RewardInfo(true, null, null));
            }
        });
    }
}
