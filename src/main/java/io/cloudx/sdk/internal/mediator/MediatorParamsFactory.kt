/*
 * Builds the parameter objects passed to mediators for init, privacy, interstitial, rewarded, load
 * and show calls, each returned under its declared mediator params type. The object holds no
 * state; each method creates a new params object from its arguments on every call. Init and
 * privacy params get a logger from CXLogger.forComponent(component). Interstitial and rewarded
 * params also pass the ad unit ID into CXLogger.forAdUnit. Load and show params carry no logger.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorParams
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import io.cloudx.sdk.mediator.CloudXMediatorInitListener
import io.cloudx.sdk.mediator.CloudXMediatorInitParams
import io.cloudx.sdk.mediator.CloudXMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXMediatorPrivacyParams
import io.cloudx.sdk.mediator.CloudXMediatorPrivacySettings
import io.cloudx.sdk.mediator.CloudXMediatorShowParams
import io.cloudx.sdk.mediator.CloudXRewardedMediatorParams

object MediatorParamsFactory {

    fun createInitParams(
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
        listener: CloudXMediatorInitListener,
        component: String,
    ): CloudXMediatorInitParams = InitParams(
        context = context,
        serverExtras = serverExtras,
        testMode = testMode,
        listener = listener,
        logger = CXLogger.forComponent(component),
    )

    fun createPrivacyParams(
        context: Context,
        settings: CloudXMediatorPrivacySettings,
        component: String,
    ): CloudXMediatorPrivacyParams = PrivacyParams(
        context = context,
        settings = settings,
        logger = CXLogger.forComponent(component),
    )

    fun createInterstitialParams(
        context: Context,
        adUnitId: String,
        serverExtras: Bundle,
        component: String,
    ): CloudXInterstitialMediatorParams = InterstitialParams(
        context = context,
        adUnitId = adUnitId,
        serverExtras = serverExtras,
        logger = CXLogger.forAdUnit(component, adUnitId),
    )

    fun createRewardedParams(
        context: Context,
        adUnitId: String,
        serverExtras: Bundle,
        component: String,
    ): CloudXRewardedMediatorParams = RewardedParams(
        context = context,
        adUnitId = adUnitId,
        serverExtras = serverExtras,
        logger = CXLogger.forAdUnit(component, adUnitId),
    )

    /**
     * The floor defaults to null, so calling createLoadParams() with no argument gives load params
     * with no floor set.
     */
    fun createLoadParams(
        floor: CloudXMediatorFloor? = null,
    ): CloudXMediatorLoadParams = LoadParams(floor = floor)

    /**
     * Both placement and customData may be null and are passed through unchanged.
     */
    fun createShowParams(
        activity: Activity,
        placement: String?,
        customData: String?,
    ): CloudXMediatorShowParams = ShowParams(
        activity = activity,
        placement = placement,
        customData = customData,
    )
}
