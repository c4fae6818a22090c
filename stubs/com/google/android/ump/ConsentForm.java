// Plain stand-in for Google's User Messaging Platform (com.google.android.ump), not the real SDK,
// for building and running this project.
// Showing the form reports it dismissed at once, with consent obtained.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentForm {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private final ConsentInformation consentInformation;

    ConsentForm(ConsentInformation consentInformation) {
        this.consentInformation = consentInformation;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            consentInformation.markObtained();
            listener.onConsentFormDismissed(null);
        });
    }
}
