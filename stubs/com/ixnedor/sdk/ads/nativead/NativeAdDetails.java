// Plain stand-in for the Ixnedor SDK (not the real SDK), for building and running this project.
package com.ixnedor.sdk.ads.nativead;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * One native ad's assets, read from the bid markup when it is a JSON object with these names.
 * Registering views reports the display once the container is on screen and forwards clicks.
 */
public class NativeAdDetails implements NativeAdInterface {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final JSONObject assets;
    private final List<View> registered = new ArrayList<>();
    private boolean displayed;
    private Bitmap imageBitmap;
    private Bitmap secondaryImageBitmap;

    NativeAdDetails(JSONObject assets) {
        this.assets = assets;
    }

    private String asset(String name) {
        String value = assets.optString(name);
        return value.isEmpty() ? null : value;
    }

    @Override
    public String getTitle() {
        return asset("title");
    }

    @Override
    public String getDescription() {
        return asset("description");
    }

    @Override
    public String getCallToAction() {
        return asset("callToAction");
    }

    @Override
    public float getRating() {
        return (float) assets.optDouble("rating", 0.0);
    }

    public String getImageUrl() {
        return asset("imageUrl");
    }

    public String getSecondaryImageUrl() {
        return asset("secondaryImageUrl");
    }

    /** Null unless automatic bitmap download was asked for and the markup names the image. */
    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public Bitmap getSecondaryImageBitmap() {
        return secondaryImageBitmap;
    }

    /** Gives each image the markup names a blank bitmap of the requested size. */
    void attachBitmaps(NativeAdPreferences.NativeAdBitmapSize primary, NativeAdPreferences.NativeAdBitmapSize secondary) {
        if (getImageUrl() != null) {
            imageBitmap = Bitmap.createBitmap(primary.width, primary.height, Bitmap.Config.ARGB_8888);
        }
        if (getSecondaryImageUrl() != null) {
            secondaryImageBitmap = Bitmap.createBitmap(secondary.width, secondary.height, Bitmap.Config.ARGB_8888);
        }
    }

    public void registerViewForInteraction(View container, List<View> clickableViews, final NativeAdDisplayListener listener) {
        unregisterView();
        if (clickableViews != null) {
            for (View view : clickableViews) {
                registered.add(view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.adClicked(NativeAdDetails.this);
                    }
                });
            }
        }
        if (container.isAttachedToWindow()) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    reportDisplayed(listener);
                }
            });
        } else {
            container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    reportDisplayed(listener);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    private void reportDisplayed(NativeAdDisplayListener listener) {
        if (!displayed) {
            displayed = true;
            listener.adDisplayed(this);
        }
    }

    public void unregisterView() {
        for (View view : registered) {
            view.setOnClickListener(null);
        }
        registered.clear();
    }
}
