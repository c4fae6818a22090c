package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.initialization.AdapterObjectLoader
import io.cloudx.sdk.internal.mediator.MediatorObjectLoader
import io.cloudx.sdk.internal.mediator.MediatorParamsFactory
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.createIabSharedPreferences
import io.cloudx.sdk.mediator.CloudXMediatorPrivacyHandler

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Forwards privacy settings (GDPR/CCPA) to all discovered adapter and mediator privacy handlers.
 *
 * Push triggers:
 * - One-time at SDK init (`pushPrivacy()`)
 * - SharedPreferences IAB key changes (`startListening()`)
 * - Developer override mutation via [ManualPrivacyState] (`startListening()`)
 *
 * Priority for privacy resolution:
 * - GDPR: IAB > ManualPrivacyState
 * - CCPA: IAB (GPP Section US_CA → US_NATIONAL → US Privacy API)
 *   > ManualPrivacyState
 *
 * @param dispatcher dispatcher for per-provider push work in [pushToAllHandlers]
 * @param listenerScope scope for SharedPreferences change-driven async pushes
 */
internal class PrivacyForwarder(
    private val context: Context,
    private val iabSharedPrefs: SharedPreferences = context.createIabSharedPreferences(),
    private val tcfProvider: TCFProvider = TCFProvider.instance(context),
    private val usPrivacyProvider: USPrivacyProvider = USPrivacyProvider.instance(context),
    private val gppProvider: GPPProvider = GPPProvider.instance(context),
    private val tracker: MetricsTelemetryTracker,
    /** Mediator extension module names to discover privacy handlers for. */
    private val mediatorNames: Set<String> = emptySet(),
    overrideHandlers: Map<AdNetwork, CloudXAdapterPrivacyHandler>? = null,
    overrideMediatorHandlers: Map<String, CloudXMediatorPrivacyHandler>? = null,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val listenerScope: CoroutineScope = ThreadUtils.createIOScope("PrivacyForwarder"),
) {
    private val logger = CXLogger.forComponent("PrivacyForwarder")

    // Given override handlers skip reflection-based loading.
    private val adapterHandlers: Map<AdNetwork, CloudXAdapterPrivacyHandler> by lazy {
        // The first access triggers discovery, which happens on whichever thread pushes first. An
        // empty override map is still used, and it disables discovery entirely.
        overrideHandlers ?: discoverAdapterHandlers()
    }

    // Given override mediator handlers skip reflection-based loading.
    private val mediatorHandlers: Map<String, CloudXMediatorPrivacyHandler> by lazy {
        overrideMediatorHandlers ?: discoverMediatorHandlers()
    }

    private val spListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key in IAB_PRIVACY_KEYS) {
            logger.d("IAB privacy key changed: $key — pushing privacy")
            pushPrivacyAsync()
        }
    }

    /**
     * Resolves current privacy settings and pushes to all adapter and mediator handlers in parallel.
     * Synchronous entry point for init flow; blocks the current thread until done.
     */
    fun pushPrivacy(): Unit = runBlocking {
        pushToAllHandlers()
    }

    private fun pushPrivacyAsync() {
        listenerScope.launch {
            pushToAllHandlers()
        }
    }

    /**
     * Resolves privacy settings and pushes to all adapters and mediators concurrently.
     *
     * Each provider push is fault-tolerant: a failure in one does not prevent other
     * providers from receiving privacy updates. Errors are logged but not propagated.
     */
    private suspend fun pushToAllHandlers() = coroutineScope {
        // Settings are resolved once per push, before any handler runs, so every handler in the
        // same push sees the same values even if preferences change partway through.
        val settings = CXPrivacySettings(
            hasUserConsent = resolveHasUserConsent(),
            isDoNotSell = resolveIsDoNotSell(),
            manualHasUserConsent = ManualPrivacyState.hasUserConsent,
            manualIsDoNotSell = ManualPrivacyState.isDoNotSell
        )
        logger.d("Pushing privacy to ${adapterHandlers.size} adapters and ${mediatorHandlers.size} mediators: $settings")

        val adapterUpdates = adapterHandlers.map { (network, handler) ->
            async(dispatcher) {
                try {
                    val params = AdapterParamsFactory.createPrivacyParams(
                        context,
                        settings,
                        "${network}PrivacyHandler"
                    )
                    handler.updatePrivacySettings(params)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that cancelling the scope (for example in
                    // stopListening) still stops this push; only real failures are logged and
                    // swallowed.
                    throw e
                } catch (e: LinkageError) {
                    logger.e("Failed to update privacy for $network", e)
                } catch (e: Exception) {
                    logger.e("Failed to update privacy for $network", e)
                }
            }
        }
        val mediatorUpdates = mediatorHandlers.map { (mediatorName, handler) ->
            async(dispatcher) {
                try {
                    val params = MediatorParamsFactory.createPrivacyParams(
                        context,
                        settings,
                        "${mediatorName}PrivacyHandler"
                    )
                    handler.updatePrivacySettings(params)
                } catch (e: CancellationException) {
                    // Cancellation must propagate here too; the catch-all Exception below would
                    // otherwise swallow it and keep the coroutine alive.
                    throw e
                } catch (e: LinkageError) {
                    logger.e("Failed to update privacy for $mediatorName mediator", e)
                } catch (e: Exception) {
                    logger.e("Failed to update privacy for $mediatorName mediator", e)
                }
            }
        }
        (adapterUpdates + mediatorUpdates).awaitAll()
    }

    /**
     * Starts listening for IAB SharedPreferences changes and developer override mutations.
     * Changes trigger a push to all handlers.
     */
    fun startListening() {
        // The listener is a field rather than a lambda created here, so the same instance can be
        // passed to unregister in stopListening.
        iabSharedPrefs.registerOnSharedPreferenceChangeListener(spListener)
        // This replaces any callback set earlier, so only the most recent forwarder reacts to
        // manual changes.
        ManualPrivacyState.onChanged = { pushPrivacyAsync() }
        logger.d("Started listening for privacy changes")
    }

    /** Stops listening for IAB SharedPreferences changes and developer override mutations. */
    fun stopListening() {
        iabSharedPrefs.unregisterOnSharedPreferenceChangeListener(spListener)
        ManualPrivacyState.onChanged = null
        // Cancelling the scope is permanent, so pushes triggered after this point never run, even
        // if startListening is called again. The synchronous pushPrivacy does not use this scope
        // and still works.
        listenerScope.cancel()
        logger.d("Stopped listening for privacy changes")
    }

    /**
     * GDPR consent priority:
     * 1. IAB
     * 2. ManualPrivacyState (publisher-set override)
     */
    internal fun resolveHasUserConsent(): Boolean? =
        resolveIabGdprConsent(tcfProvider, gppProvider) ?: ManualPrivacyState.hasUserConsent

    /**
     * Resolves `isDoNotSell` with priority: IAB > ManualPrivacyState.
     * Priority for US Privacy CCPA flag:
     * 1. IAB: GPP Section US_CA → US_NATIONAL → US Privacy API
     * 2. ManualPrivacyState (publisher-set override)
     */
    internal fun resolveIsDoNotSell(): Boolean? {
        // A GPP US_CA section wins over US_NATIONAL. Once either decodes, its answer is final and
        // the US Privacy string and the manual override are never consulted.
        val gppConsent = gppProvider.decodeGpp(GppTarget.US_CA)
            ?: gppProvider.decodeGpp(GppTarget.US_NATIONAL)
        if (gppConsent != null) {
            return gppConsent.requiresPiiRemoval()
        }
        // This is reached only when neither GPP section decoded. The manual value is used only
        // when the US Privacy string gives no answer.
        return resolveIabUsPrivacyDoNotSell(usPrivacyProvider)
            ?: ManualPrivacyState.isDoNotSell
    }

    /**
     * Discovers privacy handlers by loading adapter-specific classes.
     */
    private fun discoverAdapterHandlers(): Map<AdNetwork, CloudXAdapterPrivacyHandler> {
        // Networks without an adapter package prefix are skipped. Loaded objects that are not
        // privacy handlers are dropped silently, after a log only from the loader.
        return AdNetwork.entries.mapNotNull { network ->
            val adapterName = network.toAdapterPackagePrefix() ?: return@mapNotNull null
            val className = "${adapterName}PrivacyHandler"

            AdapterObjectLoader.load<Any>(className, logger, tracker)?.let { handler ->
                if (handler is CloudXAdapterPrivacyHandler) {
                    logger.d("Discovered privacy handler for ${network.networkName}")
                    network to handler
                } else {
                    null
                }
            }
        }.toMap()
    }

    /**
     * Discovers mediator privacy handlers via reflection.
     * Uses the fully-qualified mediator extension module class naming pattern:
     * `io.cloudx.mediator.{ModuleName}.PrivacyHandler`
     */
    private fun discoverMediatorHandlers(): Map<String, CloudXMediatorPrivacyHandler> {
        // Each module name maps to at most one handler. An empty mediatorNames set means no
        // mediator receives privacy updates.
        return mediatorNames.mapNotNull { moduleName ->
            val className = "io.cloudx.mediator.$moduleName.PrivacyHandler"
            MediatorObjectLoader.load(className, logger)?.let { handler ->
                if (handler is CloudXMediatorPrivacyHandler) {
                    logger.d("Discovered privacy handler for $moduleName mediator")
                    moduleName to handler
                } else {
                    null
                }
            }
        }.toMap()
    }

    companion object {
        /**
         * These keys must match the IAB preference names that the TCF, US Privacy and GPP
         * providers read. If a provider reads a key missing from this set, changing that key will
         * not trigger a push.
         */
        internal val IAB_PRIVACY_KEYS = setOf(
            "IABTCF_TCString",
            "IABTCF_gdprApplies",
            "IABUSPrivacy_String",
            "IABGPP_HDR_GppString",
            "IABGPP_GppSID"
        )
    }
}
