// Plain stand-in for the Verve HyBid SDK (not the real SDK), for building and running this project.
package net.pubnative.lite.sdk.views;

import android.content.Context;
import android.widget.FrameLayout;
import net.pubnative.lite.sdk.HyBid;
import net.pubnative.lite.sdk.HyBidError;
import net.pubnative.lite.sdk.models.AdSize;
import net.pubnative.lite.sdk.models.ImpressionTrackingMethod;

/** A banner view: renders the markup and reports the impression once attached to a window. */
public class HyBidAdView extends FrameLayout {
    public interface Listener {
        void onAdLoaded();

        void onAdLoadFailed(Throwable error);

        void onAdImpression();

        void onAdClick();
    }

    private final AdSize adSize;
    private Listener listener;
    private boolean mediation;
    private String mediationVendor;
    private ImpressionTrackingMethod trackingMethod = ImpressionTrackingMethod.AD_RENDERED;
    private boolean loaded;
    private boolean impressionSent;

    public HyBidAdView(Context context, AdSize adSize) {
        super(context);
        this.adSize = adSize;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (listener != null) {
                    listener.onAdClick();
                }
            }
        });
    }

    public void setMediation(boolean mediation) {
        this.mediation = mediation;
    }

    public void setMediationVendor(String vendor) {
        mediationVendor = vendor;
    }

    public void setTrackingMethod(ImpressionTrackingMethod method) {
        trackingMethod = method;
    }

    /**
     * This stub renders no creative and the view stays empty, while the real SDK shows the markup
     * in it.
     */
    public void renderAd(final String adm, final Listener listener) {
        this.listener = listener;
        HyBid.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (HyBidAdView.this.listener == null) {
                    return;
                }
                HyBidError error = HyBid.checkAd(adm);
                if (error != null) {
                    listener.onAdLoadFailed(error);
                    return;
                }
                loaded = true;
                listener.onAdLoaded();
                // AD_VIEWABLE here only waits for the view to be attached, not for on-screen
                // visibility, which the real SDK waits for.
                if (trackingMethod == ImpressionTrackingMethod.AD_RENDERED || isAttachedToWindow()) {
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
        if (!impressionSent && listener != null) {
            impressionSent = true;
            listener.onAdImpression();
        }
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }
}
