/*
 * Obtains GDPR consent through the User Messaging Platform and reports the result to the Unity
 * object named in loadUMP, through its TCFStringRecieved method, as comma-separated key=value
 * pairs. loadUMP must run first: it builds the request parameters and fetches ConsentInformation,
 * then either resets stored consent or goes straight to checkConsent. checkConsent reports at once
 * when consent is not required or already obtained, and otherwise loads the form; loadForm shows
 * the form while the status is REQUIRED and reloads itself after each dismissal, reporting on
 * every reload. The ad flags come from bit strings in the default SharedPreferences, read one
 * position at a time with hasAttribute.
 */
package com.zenmetra.webview;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ZenmetraUMPWrapper {

/**
 * Null until loadUMP runs, so checkConsent, loadForm and reset depend on loadUMP having been
 * called.
 */
private ConsentInformation consentInformation;
private ConsentForm mConsentForm;
private ConsentRequestParameters params;
/**
 * Target object name for every UnitySendMessage call.
 */
private String ZenmetraManagerName;

/**
 * Positions are 1-based: for "1011", index 3 reads charAt(2) = '1' and gives true, while index 5
 * exceeds the length and gives false; index must be at least 1.
 */
private boolean hasAttribute(String tcString, int index) {
    return tcString.length() >= index && tcString.charAt(index - 1) == '1';
}

/**
 * Requires every listed position to be '1' in purposesString and then returns vendorConsent, so an
 * empty list reduces to the vendor flag alone.
 */
private boolean hasConsentFor(List<Integer> purpose, String purposesString, boolean vendorConsent) {
    for (int p : purpose) {
        if (!hasAttribute(purposesString, p)) {
            return false;
        }
    }
    return vendorConsent;
}

/**
 * Each position passes through either its legitimate-interest bit together with vendor legitimate
 * interest or its consent bit together with vendor consent; one failing position gives false, and
 * an empty list gives true.
 */
private boolean hasConsentOrLegitimateInterestFor(List<Integer> purpose, String purposeConsents, String purposeLegitimateInterests, boolean vendorConsent, boolean vendorLegitimateInterest) {
    for (int p : purpose) {
        boolean purposeLegitimateInterestResult = hasAttribute(purposeLegitimateInterests, p) && vendorLegitimateInterest;
        boolean purposeConsentResult = hasAttribute(purposeConsents, p) && vendorConsent;
        boolean hasPurpose = purposeLegitimateInterestResult || purposeConsentResult;
        if (!hasPurpose) {
            return false;
        }
    }

    return true;
}

// Check if there is consent for showing ads
public boolean canShowAds(SharedPreferences sharedPref) {
    String purposeConsent = sharedPref.getString("IABTCF_PurposeConsents", "");
    String vendorConsent = sharedPref.getString("IABTCF_VendorConsents", "");
    String vendorLI = sharedPref.getString("IABTCF_VendorLegitimateInterests", "");
    String purposeLI = sharedPref.getString("IABTCF_PurposeLegitimateInterests", "");

    // Vendor id 755 is looked up in the vendor bit strings. Missing preferences read as "", which
    // gives false.
    boolean hasGoogleVendorConsent = hasAttribute(vendorConsent, 755);
    boolean hasGoogleVendorLI = hasAttribute(vendorLI, 755);

    List<Integer> requiredPurposeConsents = Collections.singletonList(1);
    // With purposeConsent "1" and purposeLI "0100001011", and both vendor flags true, position 1
    // passes by consent and positions 2, 7, 9 and 10 pass by legitimate interest, so canShowAds
    // returns true.
    List<Integer> requiredPurposeLI = Arrays.asList(2, 7, 9, 10);

    return hasConsentFor(requiredPurposeConsents, purposeConsent, hasGoogleVendorConsent)
            && hasConsentOrLegitimateInterestFor(requiredPurposeLI, purposeConsent, purposeLI, hasGoogleVendorConsent, hasGoogleVendorLI);
}

// Check if show Personalized ads
public boolean canShowPersonalizedAds(SharedPreferences sharedPref) {
    String purposeConsent = sharedPref.getString("IABTCF_PurposeConsents", "");
    String vendorConsent = sharedPref.getString("IABTCF_VendorConsents", "");
    String vendorLI = sharedPref.getString("IABTCF_VendorLegitimateInterests", "");
    String purposeLI = sharedPref.getString("IABTCF_PurposeLegitimateInterests", "");

    boolean hasGoogleVendorConsent = hasAttribute(vendorConsent, 755);
    boolean hasGoogleVendorLI = hasAttribute(vendorLI, 755);

    // Positions 3 and 4 need consent as well as position 1, so this is false whenever canShowAds
    // is false.
    List<Integer> requiredPurposeConsents = Arrays.asList(1, 3, 4);
    List<Integer> requiredPurposeLI = Arrays.asList(2, 7, 9, 10);

    return hasConsentFor(requiredPurposeConsents, purposeConsent, hasGoogleVendorConsent)
            && hasConsentOrLegitimateInterestFor(requiredPurposeLI, purposeConsent, purposeLI, hasGoogleVendorConsent, hasGoogleVendorLI);
}

/**
 * The result arrives asynchronously through one of the two listeners below.
 */
public void checkConsent()
{
    consentInformation.requestConsentInfoUpdate(
            UnityPlayer.currentActivity,
            params,
            new ConsentInformation.OnConsentInfoUpdateSuccessListener() {

                @Override
                public void onConsentInfoUpdateSuccess() {
                    // The consent information state was updated.
                    // You are now ready to check if a form is
                    // available.

                    int consentStatus = consentInformation.getConsentStatus();

                    // Every outcome except the failure listener, or the case where no form is
                    // available, ends with a TCFStringRecieved message to ZenmetraManagerName.
                    if (consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity.getApplicationContext());
                        // Sends a payload such as "required=false,gdpr=true".
                        UnityPlayer.UnitySendMessage(ZenmetraManagerName, "TCFStringRecieved","required=false,gdpr=" + isGDPR(sharedPref));
                        // No consent required
                    } else if (consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity.getApplicationContext());
                        // A missing string concatenates as the text "null" in the payload.
                        String savedString = sharedPref.getString("IABTCF_TCString", null);
                        UnityPlayer.UnitySendMessage(ZenmetraManagerName, "TCFStringRecieved","required=true,tcf=" + savedString + ",gdpr=" + isGDPR(sharedPref) + ",can_show_ads=" + canShowAds(sharedPref) + ",can_show_personalised_ads=" + canShowPersonalizedAds(sharedPref));
                        // Consent already obtained
                    } else {
                        // Consent has not been obtained; if a consent form
                        // is available, load it to obtain consent.
                        if (consentInformation.isConsentFormAvailable()) {
                            // Passing false means this first load sends nothing; the report comes
                            // from the reload after the form is dismissed.
                            loadForm(false);
                        }
                    }
                }
            },
            new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                @Override
                public void onConsentInfoUpdateFailure(FormError formError) {
                    Log.e("debug","error on getting consent " + formError.getErrorCode() + " : " + formError.getMessage());
                }
            }
    );
}

/**
 * A missing key reads as 0, so gdpr is reported as false.
 */
public boolean isGDPR(SharedPreferences sharedPref) {
    return sharedPref.getInt("IABTCF_gdprApplies", 0) == 1;
}

public void loadForm(boolean checkOnLoad)
{
    UserMessagingPlatform.loadConsentForm(
            UnityPlayer.currentActivity,
            new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                @Override
                public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                    // Kept in a field so the loaded form can be shown.
                    mConsentForm = consentForm;
                    // After consent is given the status is no longer REQUIRED, which ends the
                    // show, dismiss and reload cycle.
                    if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED)
                    {
                        mConsentForm.show(UnityPlayer.currentActivity,
                                new ConsentForm.OnConsentFormDismissedListener() {
                                    @Override
                                    public void onConsentFormDismissed(FormError formError) {
                                        // Reload form if required
                                        loadForm(true);

                                    }
                                });

                    }

                    // Runs straight after show() returns, without waiting for dismissal, so it
                    // also reports when the form has just been shown again.
                    if(checkOnLoad) {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity.getApplicationContext());
                        String savedString = sharedPref.getString("IABTCF_TCString", null);
                        UnityPlayer.UnitySendMessage(ZenmetraManagerName, "TCFStringRecieved", "required=true,tcf=" + savedString + ",gdpr=" + isGDPR(sharedPref) + ",can_show_ads=" + canShowAds(sharedPref) + ",can_show_personalised_ads=" + canShowPersonalizedAds(sharedPref));
                    }
                }
            },
            new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                @Override
                public void onConsentFormLoadFailure(FormError formError) {
                }
            });
}

        public void loadUMP(String managerName, String adMobAppId, String testDeviceId, boolean resetData) {
            ZenmetraManagerName = managerName;
            UnityPlayer.currentActivity.getApplicationContext();

            // testDeviceId must be non-null; an empty string selects the parameters without debug
            // settings.
            if(!testDeviceId.isEmpty()) {
                ConsentDebugSettings settings = new ConsentDebugSettings.Builder(UnityPlayer.currentActivity)
                        .addTestDeviceHashedId(testDeviceId)
                        .build();
                params = new ConsentRequestParameters
                        .Builder()
                        .setTagForUnderAgeOfConsent(false)
                        .setConsentDebugSettings(settings)
                        .setAdMobAppId(adMobAppId)
                        .build();
            } else {
                // If not using testDeviceID, simply start requiring consent information from GDPR.
                params = new ConsentRequestParameters.Builder()
                        .setTagForUnderAgeOfConsent(false)
                        .setAdMobAppId(adMobAppId)
                        .build();
            }

            // Must be assigned before reset or checkConsent, both of which use it.
            consentInformation = UserMessagingPlatform.getConsentInformation(UnityPlayer.currentActivity);
            if(resetData)
                reset();
            else
                checkConsent();
        }

        /**
         * Clears the stored consent state through ConsentInformation.reset() and then requests it
         * again, so a form can appear once more.
         */
        public void reset()
        {
            consentInformation.reset();
            checkConsent();
        }
}
