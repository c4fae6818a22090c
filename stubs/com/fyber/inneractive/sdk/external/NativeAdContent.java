// Plain stand-in for the DT Exchange (Fyber Marketplace) SDK (not the real SDK), for building and running this project.
package com.fyber.inneractive.sdk.external;

import android.view.View;
import android.view.ViewGroup;
import java.util.List;
import org.json.JSONObject;

/**
 * The assets of a loaded native ad, read from the bid markup when it is a JSON object with these
 * names; otherwise empty.
 */
public class NativeAdContent {
    private final JSONObject assets;
    private final NativeAdUnitController controller;
    private boolean impressionReported;

    NativeAdContent(String adm, NativeAdUnitController controller) {
        JSONObject parsed = null;
        try {
            parsed = adm == null ? null : new JSONObject(adm);
        } catch (Exception ignored) {
        }
        this.assets = parsed;
        this.controller = controller;
    }

    private String asset(String name) {
        if (assets == null) {
            return null;
        }
        String value = assets.optString(name);
        return value.isEmpty() ? null : value;
    }

    public String getAdTitle() {
        return asset("title");
    }

    public String getAdDescription() {
        return asset("description");
    }

    public String getAdCallToAction() {
        return asset("callToAction");
    }

    public String getAdvertiserName() {
        return asset("advertiserName");
    }

    /**
     * Registers the ad's views: clicks on the clickable views are reported, and the impression once
     * the container is attached to a window.
     */
    public void registerViewsForInteraction(final ViewGroup container, View mediaView, List<View> clickableViews) {
        if (controller == null || controller.eventsListener == null || controller.spot == null) {
            return;
        }
        final NativeAdEventsListenerWithImpressionData listener = controller.eventsListener;
        final InneractiveAdSpot spot = controller.spot;
        for (View view : clickableViews) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAdClicked(spot);
                }
            });
        }
        if (container.isAttachedToWindow()) {
            reportImpression(listener, spot);
        } else {
            container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    reportImpression(listener, spot);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    private void reportImpression(NativeAdEventsListenerWithImpressionData listener, InneractiveAdSpot spot) {
        if (!impressionReported) {
            impressionReported = true;
            listener.onAdImpression(spot, new ImpressionData(null));
            listener.onAdImpression(spot);
        }
    }
}
