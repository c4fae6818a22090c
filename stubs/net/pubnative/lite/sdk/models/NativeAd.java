// Plain stand-in for the Verve HyBid SDK (not the real SDK), for building and running this project.
package net.pubnative.lite.sdk.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import org.json.JSONObject;

/**
 * A native ad. The assets come from the ad markup when it is a JSON object with these names;
 * otherwise they stay empty. Tracking reports the impression once the container is on screen and
 * forwards clicks on the clickable view.
 */
public class NativeAd {
    public interface Listener {
        void onAdImpression(NativeAd ad, View view);

        void onAdClick(NativeAd ad, View view);
    }

    private final JSONObject assets;
    private boolean impressionSent;
    private View trackedClickable;

    public NativeAd(String adm) {
        JSONObject parsed = null;
        try {
            parsed = adm == null ? null : new JSONObject(adm);
        } catch (Exception ignored) {
        }
        assets = parsed;
    }

    private String asset(String name) {
        if (assets == null) {
            return null;
        }
        String value = assets.optString(name);
        return value.isEmpty() ? null : value;
    }

    public String getTitle() {
        return asset("title");
    }

    public String getDescription() {
        return asset("description");
    }

    public String getCallToActionText() {
        return asset("callToActionText");
    }

    public String getIconUrl() {
        return asset("iconUrl");
    }

    public String getBannerUrl() {
        return asset("bannerUrl");
    }

    /**
     * This is always null in this stub, as is the banner bitmap, while HyBid returns the images it
     * fetched.
     */
    public Bitmap getIconBitmap() {
        return null;
    }

    public Bitmap getBannerBitmap() {
        return null;
    }

    public int getRating() {
        return assets == null ? 0 : assets.optInt("rating", 0);
    }

    /** The stand-in has no content-info badge. */
    public View getContentInfo(Context context) {
        return null;
    }

    public void startTracking(final View container, final View clickable, final Listener listener) {
        trackedClickable = clickable;
        if (clickable != null) {
            clickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAdClick(NativeAd.this, v);
                }
            });
        }
        if (container.isAttachedToWindow()) {
            net.pubnative.lite.sdk.HyBid.MAIN.post(new Runnable() {
                @Override
                public void run() {
                    reportImpression(listener, container);
                }
            });
        } else {
            container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    reportImpression(listener, v);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    public void stopTracking() {
        if (trackedClickable != null) {
            trackedClickable.setOnClickListener(null);
            trackedClickable = null;
        }
    }

    private void reportImpression(Listener listener, View view) {
        if (!impressionSent) {
            impressionSent = true;
            listener.onAdImpression(this, view);
        }
    }
}
