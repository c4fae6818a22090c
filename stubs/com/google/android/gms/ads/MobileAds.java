// Plain stand-in for Google Mobile Ads (not the real SDK), for building and running this project.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import java.util.Collections;

public final class MobileAds {
    /** Callbacks arrive later on the main looper, as with the real SDK. */
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static volatile boolean initialized;

    private MobileAds() {
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        initialized = true;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInitializationComplete(
                            new InitializationStatus(Collections.<String, String>emptyMap()));
                }
            }
        });
    }

    public static VersionInfo getVersion() {
        // Fixed in this stub, whereas the real SDK reports the version of the library it is built
        // from.
        return new VersionInfo(24, 4, 0);
    }

    static boolean isInitialized() {
        return initialized;
    }

    /** Why an ad for this unit cannot be loaded, or null. */
    static LoadAdError loadError(String adUnitId) {
        if (adUnitId == null || adUnitId.trim().isEmpty()) {
            return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "ad unit id is blank", MobileAds.ERROR_DOMAIN, null);
        }
        return null;
    }

    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";
}
