// Plain stand-in for the DT Exchange (Fyber Marketplace) SDK (not the real SDK), for building and running this project.
package com.fyber.inneractive.sdk.external;

public class NativeAdUnitController extends InneractiveUnitController {
    NativeAdEventsListenerWithImpressionData eventsListener;

    public void setEventsListener(NativeAdEventsListenerWithImpressionData listener) {
        eventsListener = listener;
    }
}
