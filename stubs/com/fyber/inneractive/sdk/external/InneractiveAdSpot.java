// Plain stand-in for the DT Exchange (Fyber Marketplace) SDK (not the real SDK), for building and running this project.
package com.fyber.inneractive.sdk.external;

import java.util.ArrayList;
import java.util.List;

/** One ad request: loads the bid markup and selects the unit controller added to it. */
public class InneractiveAdSpot {
    public interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot spot);

        void onInneractiveFailedAdRequest(InneractiveAdSpot spot, InneractiveErrorCode errorCode);
    }

    public interface NativeAdRequestListener {
        void onInneractiveSuccessfulNativeAdRequest(InneractiveAdSpot spot, NativeAdContent content);

        void onInneractiveFailedAdRequest(InneractiveAdSpot spot, InneractiveErrorCode errorCode);
    }

    private final List<InneractiveUnitController> unitControllers = new ArrayList<>();
    private RequestListener requestListener;
    private NativeAdRequestListener nativeRequestListener;
    private InneractiveUnitController selected;
    private volatile boolean ready;
    private volatile boolean destroyed;

    InneractiveAdSpot() {
    }

    public void addUnitController(InneractiveUnitController controller) {
        unitControllers.add(controller);
        controller.spot = this;
    }

    public void setRequestListener(RequestListener listener) {
        requestListener = listener;
    }

    public void setRequestListener(NativeAdRequestListener listener) {
        nativeRequestListener = listener;
    }

    /**
     * Any non-blank markup is accepted without being decoded, and the first added unit controller
     * is always selected. The real SDK decodes the bid markup and can fail the request when the
     * markup is invalid.
     */
    public void loadAd(final String adm) {
        InneractiveAdManager.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                InneractiveErrorCode error = null;
                if (!InneractiveAdManager.wasInitialized()) {
                    error = InneractiveErrorCode.SDK_NOT_INITIALIZED;
                } else if (adm == null || adm.trim().isEmpty()) {
                    error = InneractiveErrorCode.INVALID_INPUT;
                } else if (unitControllers.isEmpty()) {
                    error = InneractiveErrorCode.ERROR_CONFIGURATION_MISMATCH;
                }
                if (error != null) {
                    if (requestListener != null) {
                        requestListener.onInneractiveFailedAdRequest(InneractiveAdSpot.this, error);
                    }
                    if (nativeRequestListener != null) {
                        nativeRequestListener.onInneractiveFailedAdRequest(InneractiveAdSpot.this, error);
                    }
                    return;
                }
                selected = unitControllers.get(0);
                ready = true;
                if (requestListener != null) {
                    requestListener.onInneractiveSuccessfulAdRequest(InneractiveAdSpot.this);
                }
                if (nativeRequestListener != null) {
                    NativeAdUnitController nativeController =
                            selected instanceof NativeAdUnitController ? (NativeAdUnitController) selected : null;
                    nativeRequestListener.onInneractiveSuccessfulNativeAdRequest(
                            InneractiveAdSpot.this, new NativeAdContent(adm, nativeController));
                }
            }
        });
    }

    public boolean isReady() {
        return ready && !destroyed;
    }

    void consume() {
        ready = false;
    }

    public InneractiveUnitController getSelectedUnitController() {
        return selected;
    }

    public void destroy() {
        destroyed = true;
        ready = false;
        for (InneractiveUnitController controller : unitControllers) {
            controller.destroy();
        }
        unitControllers.clear();
        selected = null;
        requestListener = null;
        nativeRequestListener = null;
    }
}
