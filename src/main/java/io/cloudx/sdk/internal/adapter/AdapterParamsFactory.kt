/*
 * Turns the raw inputs of each adapter call into the read-only params objects that adapters
 * receive, with one create method per call type. Setup-level params (init, bid extras, privacy)
 * get a logger from CXLogger.forComponent. Per-ad params (banner, interstitial, app open,
 * rewarded, native) get one from CXLogger.forAdUnit, which is also given the ad unit id. The
 * object holds no state of its own. Each call builds a new instance, except createLoadParams,
 * which hands back one shared object.
 */
package io.cloudx.sdk.internal.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasListener
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams
import io.cloudx.sdk.internal.CXLogger

/**
 * Factory for creating adapter params instances.
 * Centralizes the creation logic and hides implementation details from callers.
 */
@Suppress("internal_api")
internal object AdapterParamsFactory {

    /**
     * The component string is only used to build the logger; testMode is passed through unchanged,
     * and localExtras is not taken here because InitParamsImpl fixes it to an empty map.
     */
    fun createInitParams(
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
        listener: CloudXAdapterInitListener,
        component: String
    ): CloudXAdapterInitParams {
        return InitParamsImpl(
            context = context,
            serverExtras = serverExtras,
            testMode = testMode,
            listener = listener,
            logger = CXLogger.forComponent(component)
        )
    }

    /**
     * No adm or localExtras are accepted; BidExtrasParamsImpl supplies its own empty localExtras
     * map, while adFormat is passed straight through.
     */
    fun createBidExtrasParams(
        context: Context,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        serverExtras: Bundle,
        listener: CloudXAdapterBidExtrasListener,
        component: String
    ): CloudXAdapterBidExtrasParams {
        return BidExtrasParamsImpl(
            context = context,
            adUnitId = adUnitId,
            adFormat = adFormat,
            serverExtras = serverExtras,
            listener = listener,
            logger = CXLogger.forComponent(component)
        )
    }

    /**
     * Privacy params carry only context, settings and logger; with no ad unit id at this level,
     * the logger comes from forComponent.
     */
    fun createPrivacyParams(
        context: Context,
        settings: CloudXAdapterPrivacySettings,
        component: String
    ): CloudXAdapterPrivacyParams {
        return PrivacyParamsImpl(
            context = context,
            settings = settings,
            logger = CXLogger.forComponent(component)
        )
    }

    // AdView (Banner)
    fun createAdViewParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any>,
        adViewSize: CloudXAdViewSize,
        listener: CloudXAdViewAdapterListener,
        component: String
    ): CloudXAdViewAdapterParams {
        // Unlike the setup methods, the logger is built with forAdUnit, so it receives adUnitId as
        // well as component; the same adUnitId is also stored on the params.
        return AdViewParamsImpl(
            context = context,
            adUnitId = adUnitId,
            adm = adm,
            serverExtras = serverExtras,
            localExtras = localExtras,
            adViewSize = adViewSize,
            listener = listener,
            logger = CXLogger.forAdUnit(component, adUnitId)
        )
    }

    // Interstitial
    fun createInterstitialParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any>,
        listener: CloudXInterstitialAdapterListener,
        component: String
    ): CloudXInterstitialAdapterParams {
        // Same inputs as the banner case minus adViewSize; component and adUnitId again both go
        // into the logger.
        return InterstitialParamsImpl(
            context = context,
            adUnitId = adUnitId,
            adm = adm,
            serverExtras = serverExtras,
            localExtras = localExtras,
            listener = listener,
            logger = CXLogger.forAdUnit(component, adUnitId)
        )
    }

    // App Open
    fun createAppOpenParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any>,
        listener: CloudXAppOpenAdapterListener,
        component: String
    ): CloudXAppOpenAdapterParams {
        // Takes exactly the interstitial argument set; only the params and listener types differ.
        return AppOpenParamsImpl(
            context = context,
            adUnitId = adUnitId,
            adm = adm,
            serverExtras = serverExtras,
            localExtras = localExtras,
            listener = listener,
            logger = CXLogger.forAdUnit(component, adUnitId)
        )
    }

    // Rewarded
    fun createRewardedParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any>,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
        component: String
    ): CloudXRewardedAdapterParams {
        // The one per-ad method with an extra reward argument, which is passed through as given to
        // RewardedParamsImpl.
        return RewardedParamsImpl(
            context = context,
            adUnitId = adUnitId,
            adm = adm,
            serverExtras = serverExtras,
            localExtras = localExtras,
            reward = reward,
            listener = listener,
            logger = CXLogger.forAdUnit(component, adUnitId)
        )
    }

    // Load
    fun createLoadParams(): CloudXAdapterLoadParams {
        // Returns the same LoadParamsImpl object on every call; it declares no state of its own,
        // so sharing it requires no copies.
        return LoadParamsImpl
    }


    // Show
    fun createShowParams(activity: Activity): CloudXAdapterShowParams {
        // Only the activity is wrapped; show params get no logger and no component name.
        return ShowParamsImpl(activity)
    }

    // Native
    fun createNativeParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any>,
        listener: CloudXNativeAdAdapterListener,
        component: String
    ): CloudXNativeAdAdapterParams {
        // Follows the interstitial shape, with the logger again built from component and adUnitId.
        return NativeParamsImpl(
            context = context,
            adUnitId = adUnitId,
            adm = adm,
            serverExtras = serverExtras,
            localExtras = localExtras,
            listener = listener,
            logger = CXLogger.forAdUnit(component, adUnitId)
        )
    }
}
