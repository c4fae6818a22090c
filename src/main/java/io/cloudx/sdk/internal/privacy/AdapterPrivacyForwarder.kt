/*
 * Keeps each discovered adapter privacy handler in step with the device's IAB strings and the
 * app's manual choices. Automatic pushes only happen after startListening, which hooks the IAB
 * preferences and takes the single ManualPrivacyState.onChanged slot that stopListening clears
 * again. Each push builds one settings snapshot in which IAB-derived values win and manual values
 * only fill gaps. The raw manual values travel alongside that snapshot. The handler map is fixed
 * on first access, so discovery runs once per forwarder.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.initialization.AdapterObjectLoader
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.util.createIabSharedPreferences
import io.cloudx.sdk.internal.toAdapterPackagePrefix

/**
 * Discovers adapter privacy handlers by network package name and forwards
 * privacy settings to them.
 *
 * Runtime: push-based trigger — IAB [SharedPreferences] changes + manual
 * consent changes each call [pushToAdapters] which reads current IAB state,
 * resolves manual override fallback, builds adapter-friendly params,
 * and fans out to all known adapters.
 */
internal class AdapterPrivacyForwarder(
    private val context: Context,
    private val iabSharedPrefs: SharedPreferences = context.createIabSharedPreferences(),
    private val tcfProvider: TCFProvider = TCFProvider.instance(context),
    private val usPrivacyProvider: USPrivacyProvider = USPrivacyProvider.instance(context),
    private val gppProvider: GPPProvider = GPPProvider.instance(context),
    private val tracker: MetricsTelemetryTracker,
    overrideHandlers: Map<AdNetwork, CloudXAdapterPrivacyHandler>? = null,
) {
    private val logger = CXLogger.forComponent("AdapterPrivacyForwarder")

    // Adapter handlers discovered at first use (lazy), or injected.
    private val handlers: Map<AdNetwork, CloudXAdapterPrivacyHandler> by lazy {
        // An injected map, even an empty one, replaces discovery entirely; discovery runs at most
        // once, on the first push.
        overrideHandlers ?: discoverHandlers()
    }

    // Any IAB privacy key change triggers a full push.
    private val spListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key in IAB_PRIVACY_KEYS) {
            logger.d("IAB privacy key changed: $key — pushing to adapters")
            // The whole snapshot is rebuilt and sent rather than only the changed key, so every
            // adapter sees values that agree with each other.
            pushToAdapters()
        }
    }

    // ── Running ──────────────────────────────────────────────────────────────

    fun startListening() {
        // The listener is held in a field because SharedPreferences keeps listeners weakly;
        // registering the same instance also lets stopListening remove it.
        iabSharedPrefs.registerOnSharedPreferenceChangeListener(spListener)
        // This overwrites any earlier callback, so only the last forwarder to start receives
        // manual changes.
        ManualPrivacyState.onChanged = { pushToAdapters() }
        logger.d("Started listening for privacy changes")
    }

    fun stopListening() {
        iabSharedPrefs.unregisterOnSharedPreferenceChangeListener(spListener)
        // Setting null clears the callback even if another forwarder set it later.
        ManualPrivacyState.onChanged = null
        logger.d("Stopped listening for privacy changes")
    }

    fun pushToAdapters() {
        // Both resolvers read current storage on every push; the manual fields carry
        // ManualPrivacyState unchanged, even when an IAB value overrode them.
        val settings = CXAdapterPrivacySettings(
            hasUserConsent = resolveHasUserConsent(),
            isDoNotSell = resolveIsDoNotSell(),
            manualHasUserConsent = ManualPrivacyState.hasUserConsent,
            manualIsDoNotSell = ManualPrivacyState.isDoNotSell,
        )
        logger.d("Pushing privacy to ${handlers.size} adapters: $settings")
        handlers.forEach { (network, handler) ->
            try {
                // The params are named from the network's string form, not the package prefix; an
                // exception from one adapter is logged and the loop continues with the rest.
                handler.updatePrivacySettings(
                    AdapterParamsFactory.createPrivacyParams(
                        context,
                        settings,
                        "${network}PrivacyHandler",
                    )
                )
            } catch (e: Exception) {
                logger.e("Failed to update privacy for $network", e)
            }
        }
    }

    /**
     * A non-null IAB GDPR result always wins; only null falls back to the manual flag. For
     * example, IAB null and manual true gives true, and null from both means unknown.
     */
    internal fun resolveHasUserConsent(): Boolean? =
        resolveIabGdprConsent(tcfProvider, gppProvider) ?: ManualPrivacyState.hasUserConsent

    internal fun resolveIsDoNotSell(): Boolean? {
        // The California GPP section is tried before the national one, and a decoded section
        // decides outright, ahead of the US Privacy string and the manual flag.
        val gpp = gppProvider.decodeGpp(GppTarget.US_CA) ?: gppProvider.decodeGpp(GppTarget.US_NATIONAL)
        if (gpp != null) return gpp.requiresPiiRemoval()
        // Without GPP, the US Privacy string is used, then the manual flag; null means no signal
        // at all.
        return resolveIabUsPrivacyDoNotSell(usPrivacyProvider) ?: ManualPrivacyState.isDoNotSell
    }

    private fun discoverHandlers(): Map<AdNetwork, CloudXAdapterPrivacyHandler> =
        AdNetwork.entries.mapNotNull { network ->
            val prefix = network.toAdapterPackagePrefix() ?: return@mapNotNull null
            // A network without a package prefix is skipped; otherwise a class not loadable as a
            // CloudXAdapterPrivacyHandler is dropped.
            val handlerClassName = "${prefix}PrivacyHandler"
            val handler = AdapterObjectLoader
                .load(handlerClassName, logger, tracker) as? CloudXAdapterPrivacyHandler
                ?: return@mapNotNull null
            logger.d("Discovered privacy handler for ${network.networkName}")
            // Each network appears once in entries, so toMap never has to choose between two
            // handlers for one key.
            network to handler
        }.toMap()

    companion object {
        // Writes to any other IAB preference key, including other IABTCF_ or IABGPP_ entries,
        // trigger no push.
        private val IAB_PRIVACY_KEYS = setOf(
            "IABTCF_TCString", "IABTCF_gdprApplies",
            "IABUSPrivacy_String",
            "IABGPP_HDR_GppString", "IABGPP_GppSID",
        )
    }
}
