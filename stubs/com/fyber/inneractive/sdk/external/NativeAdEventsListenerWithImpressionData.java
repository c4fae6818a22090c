// Plain stand-in for the DT Exchange (Fyber Marketplace) SDK (not the real SDK), for building and running this project.
package com.fyber.inneractive.sdk.external;

public interface NativeAdEventsListenerWithImpressionData {
    void onAdImpression(InneractiveAdSpot spot, ImpressionData impressionData);

    void onAdImpression(InneractiveAdSpot spot);

    void onAdClicked(InneractiveAdSpot spot);

    void onAdWillOpenExternalApp(InneractiveAdSpot spot);

    void onAdWillCloseInternalBrowser(InneractiveAdSpot spot);
}
