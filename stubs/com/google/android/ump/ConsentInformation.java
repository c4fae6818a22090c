// Plain stand-in for Google's User Messaging Platform (com.google.android.ump), not the real SDK,
// for building and running this project.
// Without a consent server, GDPR applies when the activity's locale is in the EEA, the UK or
// Switzerland (the real SDK goes by where the device is). The state lives in the default
// SharedPreferences, as the real SDK's IABTCF_ values do: an update stores IABTCF_gdprApplies;
// consent is then REQUIRED where GDPR applies until a form has stored the user's choice
// (IABTCF_TCString among it), OBTAINED after, and NOT_REQUIRED elsewhere.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

public class ConsentInformation {

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {
        }
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private static final List<String> GDPR_COUNTRIES = Arrays.asList(
            "AT BE BG CH CY CZ DE DK EE ES FI FR GB GR HR HU IE IS IT LI LT LU LV MT NL NO PL PT RO SE SI SK".split(" "));

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SharedPreferences preferences;

    ConsentInformation(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void requestConsentInfoUpdate(
            Activity activity,
            ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess,
            OnConsentInfoUpdateFailureListener onFailure) {
        if (params == null || params.adMobAppId == null || params.adMobAppId.isEmpty()) {
            mainHandler.post(() -> onFailure.onConsentInfoUpdateFailure(new FormError(1, "Missing request parameters or app id")));
            return;
        }
        // A locale with no country gives an empty code, so GDPR is taken not to apply.
        String country = activity.getResources().getConfiguration().getLocales().get(0).getCountry();
        mainHandler.post(() -> {
            preferences.edit().putInt("IABTCF_gdprApplies", GDPR_COUNTRIES.contains(country) ? 1 : 0).apply();
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    public int getConsentStatus() {
        if (!preferences.contains("IABTCF_gdprApplies")) {
            return ConsentStatus.UNKNOWN;
        }
        if (preferences.getInt("IABTCF_gdprApplies", 0) == 0) {
            return ConsentStatus.NOT_REQUIRED;
        }
        return preferences.contains("IABTCF_TCString") ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
    }

    public boolean isConsentFormAvailable() {
        return getConsentStatus() == ConsentStatus.REQUIRED;
    }

    /** Forgets the stored consent and the last update, as the real SDK's reset does. */
    public void reset() {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith("IABTCF_")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
