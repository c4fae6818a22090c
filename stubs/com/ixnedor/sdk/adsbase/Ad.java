// Plain stand-in for the Ixnedor SDK (not the real SDK), for building and running this project.
package com.ixnedor.sdk.adsbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.ixnedor.sdk.adsbase.adlisteners.AdEventListener;
import com.ixnedor.sdk.adsbase.model.AdPreferences;

/**
 * Base of the ads. A load with bid markup succeeds for a non-blank placement id; a load without
 * markup has nothing to serve and reports no fill. Results arrive later on the main looper.
 */
public abstract class Ad {
    public enum AdType { AUTOMATIC, VIDEO, REWARDED_VIDEO, NATIVE }

    public enum AdState { UN_INITIALIZED, PROCESSING, READY }

    protected static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected Context context;
    private volatile AdState state = AdState.UN_INITIALIZED;
    private volatile AdType type;
    private volatile boolean tiedToAdm;
    private volatile String errorMessage;
    private volatile String notDisplayedReason;

    protected Ad(Context context) {
        this.context = context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public AdState getState() {
        return state;
    }

    public AdType getType() {
        return type;
    }

    public boolean isReady() {
        return state == AdState.READY;
    }

    public boolean isTiedToAdm() {
        return tiedToAdm;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getNotDisplayedReason() {
        return notDisplayedReason;
    }

    protected void setNotDisplayedReason(String reason) {
        notDisplayedReason = reason;
    }

    /** Consumes a ready ad for display; false when it is not ready. */
    protected boolean consume() {
        if (state != AdState.READY) {
            return false;
        }
        state = AdState.UN_INITIALIZED;
        return true;
    }

    /** Called on the main looper with a successful load, before the listener hears of it. */
    protected void onLoaded(String adm) {
    }

    protected boolean load(final AdPreferences preferences, final AdEventListener listener, final String adm) {
        if (state == AdState.PROCESSING) {
            return false;
        }
        state = AdState.PROCESSING;
        type = preferences == null ? null : preferences.getType();
        tiedToAdm = adm != null && !adm.isEmpty();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                String placementId = preferences == null ? null : preferences.getPlacementId();
                if (placementId == null || placementId.trim().isEmpty()) {
                    errorMessage = "placement id is blank";
                } else if (!tiedToAdm) {
                    errorMessage = "No fill";
                } else {
                    errorMessage = null;
                }
                if (errorMessage != null) {
                    state = AdState.UN_INITIALIZED;
                    if (listener != null) {
                        listener.onFailedToReceiveAd(Ad.this);
                    }
                    return;
                }
                onLoaded(adm);
                state = AdState.READY;
                if (listener != null) {
                    listener.onReceiveAd(Ad.this);
                }
            }
        });
        return true;
    }
}
