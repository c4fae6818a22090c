/*
 * Assembles the request sent when fetching configuration, combining an SDK block, device
 * identifiers and privacy signals with the session id and adapter metadata. The SDK block,
 * advertising id, app set id and install id are fetched in parallel inside one coroutine scope.
 * The Android id, privacy values and adapter metadata are read one after another once those
 * finish.
 */
package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appsetid.AppSetIdProvider
import io.cloudx.sdk.internal.deviceinfo.AndroidIdProvider
import io.cloudx.sdk.internal.initialization.AdapterMetadata
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.state.InstallIdProvider
import io.cloudx.sdk.internal.wire.v2.PrivacyBlock
import io.cloudx.sdk.internal.wire.v2.SDKBlock
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Carries the session id as its id alongside the assembled SDK and privacy blocks, and passes
 * forceTestMode straight through from the caller.
 */
internal data class ConfigRequest(
    val id: String,
    val sdk: SDKBlock,
    val privacy: PrivacyBlock,
    val adapterMetadata: List<AdapterMetadata>,
    /**
     * Optional flag to force test mode; `null` when not set.
     */
    val forceTestMode: Boolean? = null,
)

/**
 * Builds a ConfigRequest by evaluating available providers concurrently.
 */
@Suppress("SpellCheckingInspection")
internal suspend fun createConfigRequest(
    context: Context,
    sessionId: String,
    forceTestMode: Boolean? = null,
    pluginVersion: String? = null,
    sdkVersion: String = "4.7.0",
    sdkBlockProvider: SDKBlockProvider = SDKBlockProvider(context, sdkVersion, pluginVersion),
    advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(context),
    androidIdProvider: AndroidIdProvider = AndroidIdProvider.instance(context),
    appSetIdProvider: AppSetIdProvider = AppSetIdProvider.instance(context),
    installIdProvider: InstallIdProvider = InstallIdProvider.instance(context),
    privacyService: PrivacyService,
    adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.instance,
): ConfigRequest = coroutineScope {
    /**
     * All four lookups start at once in the enclosing coroutineScope. If any of them throws, the
     * scope cancels the others and the exception propagates out of createConfigRequest.
     */
    val sdkDeferred = async { sdkBlockProvider.create() }
    val advertisingIdDeferred = async { advertisingIdProvider.getAdvertisingId() }
    val appSetIdDeferred = async { appSetIdProvider.peekAppSetId() }
    val installIdDeferred = async { installIdProvider.getInstallId() }

    /**
     * Awaiting one by one still lets all four run concurrently, so the total wait is roughly the
     * slowest lookup rather than their sum.
     */
    val sdkBlock = sdkDeferred.await()
    val advertisingIdResult = advertisingIdDeferred.await()
    val appSetIdResult = appSetIdDeferred.await()
    val installIdResult = installIdDeferred.await()

    val advertisingId = advertisingIdResult.advertisingId
    /**
     * A blank Android id becomes null, so an empty string is never sent as an identifier.
     */
    val androidId = androidIdProvider.androidId.takeIf { it.isNotBlank() }
    val isLat = advertisingIdResult.isLimitAdTrackingEnabled
    /**
     * deviceLMT and deviceDNT both receive this same limit-ad-tracking flag from the advertising
     * id result.
     */
    val coppa = advertisingIdResult.isLimitAdTrackingEnabled

    val gdprApplies = privacyService.gdprApplies()
    val tcfConsent = privacyService.tcString()
    val uspConsent = privacyService.resolveUsPrivacyString()

    val gppConsent = privacyService.gppString()

    val gppSid = privacyService.gppSid()

    val privacyBlock = PrivacyBlock(
        deviceIFA = advertisingId,
        deviceIFV = appSetIdResult?.takeIf { it.isNotBlank() },
        androidId = androidId,
        installId = installIdResult,
        deviceLMT = isLat,
        deviceDNT = coppa,
        gdprApplies = gdprApplies,
        tcString = tcfConsent,
        usPrivacy = uspConsent,
        gpp = gppConsent,
        gppSid = gppSid,
    )

    ConfigRequest(
        id = sessionId,
        sdk = sdkBlock,
        privacy = privacyBlock,
        forceTestMode = forceTestMode,
        adapterMetadata = adapterMetadataResolver.resolve(),
    )
}
