// Plain stand-in for Google's User Messaging Platform (com.google.android.ump), not the real SDK,
// for building and running this project.
// Showing the form stores the user's choice in the default SharedPreferences and reports the form
// dismissed. There is no user here: the caller gives the choice in userChoice beforehand.
package com.google.android.ump;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Map;

public class ConsentForm {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    /** Stand-in only: the IABTCF_ values (TC string, purpose and vendor bits) the user's choice comes to. */
    public static Map<String, String> userChoice;

    ConsentForm() {
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            // userChoice must be set before show, or the posted task throws.
            for (Map.Entry<String, String> value : userChoice.entrySet()) {
                editor.putString(value.getKey(), value.getValue());
            }
            editor.apply();
            listener.onConsentFormDismissed(null);
        });
    }
}
