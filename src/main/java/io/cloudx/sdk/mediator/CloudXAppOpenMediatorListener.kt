/*
 * Callbacks an app-open mediator reports back through its listener property, covering load,
 * display, hide, click, impression and paid revenue. Every callback carries an extras Bundle.
 */
package io.cloudx.sdk.mediator

import android.os.Bundle
import io.cloudx.sdk.CloudXError

interface CloudXAppOpenMediatorListener {

    fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    /**
     * Load failure is the only callback here without a CloudXMediatorAdInfo, since no ad exists
     * yet.
     */
    fun onAdLoadFailed(error: CloudXError, extras: Bundle)

    fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle)

    fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle)
}
