// Plain stand-in for the Verve HyBid SDK (not the real SDK), for building and running this project.
package net.pubnative.lite.sdk.request;

import net.pubnative.lite.sdk.HyBid;
import net.pubnative.lite.sdk.HyBidError;
import net.pubnative.lite.sdk.models.NativeAd;

public class HyBidNativeAdRequest {
    public interface RequestListener {
        void onRequestSuccess(NativeAd ad);

        void onRequestFail(Throwable throwable);
    }

    private boolean mediation;
    private String mediationVendor;
    private boolean preLoadMediaAssets;

    public void setMediation(boolean mediation) {
        this.mediation = mediation;
    }

    public void setMediationVendor(String vendor) {
        mediationVendor = vendor;
    }

    /**
     * Ignored in this stub, which never downloads media, so NativeAd bitmaps stay null; the real
     * SDK preloads them when this is set.
     */
    public void setPreLoadMediaAssets(boolean preload) {
        preLoadMediaAssets = preload;
    }

    public void prepareAd(final String adm, final RequestListener listener) {
        HyBid.MAIN.post(new Runnable() {
            @Override
            public void run() {
                HyBidError error = HyBid.checkAd(adm);
                if (error != null) {
                    listener.onRequestFail(error);
                } else {
                    listener.onRequestSuccess(new NativeAd(adm));
                }
            }
        });
    }
}
