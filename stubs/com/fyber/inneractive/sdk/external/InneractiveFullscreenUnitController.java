// Plain stand-in for the DT Exchange (Fyber Marketplace) SDK (not the real SDK), for building and running this project.
package com.fyber.inneractive.sdk.external;

import android.app.Activity;

/** Shows a loaded fullscreen ad: reports the impression, the reward, then the close. */
public class InneractiveFullscreenUnitController extends InneractiveUnitController {
    private InneractiveFullscreenAdEventsListenerWithImpressionData eventsListener;
    private InneractiveFullScreenAdRewardedListener rewardedListener;

    public void setEventsListener(InneractiveFullscreenAdEventsListenerWithImpressionData listener) {
        eventsListener = listener;
    }

    public void setRewardedListener(InneractiveFullScreenAdRewardedListener listener) {
        rewardedListener = listener;
    }

    /**
     * The activity is ignored and no ad is shown. Impression, completion, reward and dismissal all
     * fire back to back. In the real SDK, dismissal comes only after the user closes the
     * full-screen ad.
     */
    public void show(Activity activity) {
        final InneractiveAdSpot shown = spot;
        InneractiveAdManager.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (shown == null || !shown.isReady()) {
                    if (eventsListener != null) {
                        eventsListener.onAdEnteredErrorState(shown, new AdDisplayError("ad is not ready"));
                    }
                    return;
                }
                shown.consume();
                if (eventsListener != null) {
                    eventsListener.onAdImpression(shown, new ImpressionData(null));
                    eventsListener.onAdImpression(shown);
                }
                for (InneractiveContentController content : contentControllers) {
                    if (content.eventsListener != null) {
                        content.eventsListener.onCompleted();
                    }
                }
                if (rewardedListener != null) {
                    rewardedListener.onAdRewarded(shown);
                }
                if (eventsListener != null) {
                    eventsListener.onAdDismissed(shown);
                }
            }
        });
    }
}
