// Plain stand-in for the Mintegral SDK (not the real SDK), for building and running this project.
package com.mbridge.msdk.out;

import android.app.Activity;
import android.content.Context;
import com.mbridge.msdk.MBridgeSDK;

/** Loads a rewarded video from a bid; show reports shown, completed, then closed with the reward. */
public class MBBidRewardVideoHandler {
    private final Context context;
    private MBridgeIds ids;
    private RewardVideoListener listener;
    private volatile boolean bidReady;

    public MBBidRewardVideoHandler(Context context, String placementId, String unitId) {
        this.context = context;
        this.ids = new MBridgeIds(placementId, unitId, null);
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void loadFromBid(final String token) {
        MBridgeSDK.MAIN.post(new Runnable() {
            @Override
            public void run() {
                String error = MBridgeSDKFactory.loadError(token);
                if (error != null) {
                    if (listener != null) {
                        listener.onVideoLoadFail(ids, error);
                    }
                    return;
                }
                ids = new MBridgeIds(ids.getPlacementId(), ids.getUnitId(), token);
                bidReady = true;
                if (listener != null) {
                    listener.onLoadSuccess(ids);
                    listener.onVideoLoadSuccess(ids);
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
     * The activity is ignored here; Mintegral plays the video in its own screen.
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
                listener.onAdClose(ids, new RewardInfo(true, "reward", "1"));
            }
        });
    }
}
