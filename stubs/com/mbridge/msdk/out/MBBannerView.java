// Plain stand-in for the Mintegral SDK (not the real SDK), for building and running this project.
package com.mbridge.msdk.out;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import com.mbridge.msdk.MBridgeSDK;

/** A banner view: loads from a bid and logs the impression once attached to a window. */
public class MBBannerView extends FrameLayout {
    private BannerSize bannerSize;
    private MBridgeIds ids = new MBridgeIds(null, null, null);
    private BannerAdListener listener;
    private int refreshTime;
    private boolean allowShowCloseBtn = true;
    private boolean loaded;
    private boolean impressionLogged;

    public MBBannerView(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(ids);
                }
            }
        });
    }

    public void init(BannerSize size, String placementId, String unitId) {
        bannerSize = size;
        ids = new MBridgeIds(placementId, unitId, null);
    }

    /**
     * Only stored: this stub never reloads the banner, while the real view refreshes its creative
     * on that interval.
     */
    public void setRefreshTime(int seconds) {
        refreshTime = seconds;
    }

    /**
     * Only stored: this stub draws no close button and never calls onCloseBanner, while the real
     * view can show a close button that closes the banner.
     */
    public void setAllowShowCloseBtn(boolean allow) {
        allowShowCloseBtn = allow;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadFromBid(final String token) {
        MBridgeSDK.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                String error = MBridgeSDKFactory.loadError(token);
                if (error == null && (ids.getUnitId() == null || ids.getUnitId().trim().isEmpty())) {
                    error = "unit id is blank";
                }
                if (error != null) {
                    listener.onLoadFailed(ids, error);
                    return;
                }
                ids = new MBridgeIds(ids.getPlacementId(), ids.getUnitId(), token);
                loaded = true;
                listener.onLoadSuccessed(ids);
                if (isAttachedToWindow()) {
                    logImpression();
                }
            }
        });
    }

    /** The served creative's id; the stand-in serves none of its own. */
    public String getCreativeIdWithUnitId() {
        return null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) {
            logImpression();
        }
    }

    private void logImpression() {
        if (!impressionLogged && listener != null) {
            impressionLogged = true;
            listener.onLogImpression(ids);
        }
    }

    public void release() {
        listener = null;
        loaded = false;
    }
}
