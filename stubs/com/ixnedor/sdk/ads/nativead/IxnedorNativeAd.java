// Plain stand-in for the Ixnedor SDK (not the real SDK), for building and running this project.
package com.ixnedor.sdk.ads.nativead;

import android.content.Context;
import android.graphics.drawable.Drawable;
import com.ixnedor.sdk.adsbase.Ad;
import com.ixnedor.sdk.adsbase.adlisteners.AdEventListener;
import java.util.ArrayList;
import org.json.JSONObject;

/** Loads native ads from bid markup; the markup's JSON object (or array of objects) holds the assets. */
public class IxnedorNativeAd extends Ad {
    private final ArrayList<NativeAdDetails> nativeAds = new ArrayList<>();
    private int adsNumber = 1;
    private NativeAdPreferences preferences;

    public IxnedorNativeAd(Context context) {
        super(context);
    }

    public boolean loadAd(NativeAdPreferences preferences, AdEventListener listener, String adm) {
        this.preferences = preferences;
        if (preferences != null) {
            adsNumber = Math.max(1, preferences.getAdsNumber());
        }
        return load(preferences, listener, adm);
    }

    @Override
    protected void onLoaded(String adm) {
        nativeAds.clear();
        try {
            String trimmed = adm.trim();
            if (trimmed.startsWith("[")) {
                org.json.JSONArray array = new org.json.JSONArray(trimmed);
                for (int i = 0; i < array.length() && nativeAds.size() < adsNumber; i++) {
                    nativeAds.add(new NativeAdDetails(array.getJSONObject(i)));
                }
            } else {
                nativeAds.add(new NativeAdDetails(new JSONObject(trimmed)));
            }
        } catch (Exception e) {
            nativeAds.add(new NativeAdDetails(new JSONObject()));
        }
        // With automatic bitmap download on, each ad gets its images as bitmaps of the requested
        // sizes; the stand-in downloads nothing, so these are blank bitmaps in place of the images.
        if (preferences != null && preferences.getAutoBitmapDownload()) {
            for (NativeAdDetails details : nativeAds) {
                details.attachBitmaps(
                        NativeAdPreferences.NativeAdBitmapSize.ofOrdinal(preferences.getPrimaryImageSize()),
                        NativeAdPreferences.NativeAdBitmapSize.ofOrdinal(preferences.getSecondaryImageSize()));
            }
        }
    }

    public ArrayList<NativeAdDetails> getNativeAds() {
        return nativeAds;
    }

    /** The stand-in ships no privacy badge or page. */
    public static Drawable getPrivacyIcon(Context context) {
        return null;
    }

    public static String getPrivacyURL() {
        return null;
    }
}
