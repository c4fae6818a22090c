// Plain stand-in for the Bigo Ads SDK (not the real SDK), for building and running this project.
package sg.bigo.ads.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** A fullscreen ad: show reports opened, impression, (reward), then closed. It expires once shown. */
public abstract class BigoFullscreenAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String slotId;
    private volatile boolean shownOrDestroyed;
    protected AdInteractionListener interactionListener;

    BigoFullscreenAd(String slotId) {
        this.slotId = slotId;
    }

    public String getSlotId() {
        return slotId;
    }

    /** The served creative's id; the stand-in serves none of its own. */
    public String getCreativeId() {
        return null;
    }

    public boolean isExpired() {
        return shownOrDestroyed;
    }

    public void show(Activity activity) {
        // Displays nothing and ignores the activity; the real SDK reports close only after the
        // user dismisses the ad.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                AdInteractionListener listener = interactionListener;
                if (listener == null) {
                    return;
                }
                if (shownOrDestroyed) {
                    listener.onAdError(new AdError(2000, "ad has expired"));
                    return;
                }
                shownOrDestroyed = true;
                listener.onAdOpened();
                listener.onAdImpression();
                if (listener instanceof RewardAdInteractionListener) {
                    ((RewardAdInteractionListener) listener).onAdRewarded();
                }
                listener.onAdClosed();
            }
        });
    }

    public void destroy() {
        shownOrDestroyed = true;
        interactionListener = null;
    }
}
