package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.telemetry.TelemetryError
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import java.util.concurrent.CopyOnWriteArrayList

internal object AdRevenueDispatcher {

    private val logger = CXLogger.forComponent("AdRevenueDispatcher")
    private val globalListeners = CopyOnWriteArrayList<CloudXAdRevenueListener>()
    // Returns true while the active session is in test mode. While it does, every revenue callback
    // (per-ad and global, including dispatchToAdListener) is suppressed.
    @Volatile
    private var testModeProvider: () -> Boolean = { false }

    fun setTestModeProvider(provider: () -> Boolean) {
        testModeProvider = provider
    }

    val size: Int get() = globalListeners.size

    fun register(listener: CloudXAdRevenueListener) {
        synchronized(globalListeners) {
            // Identity check under the lock keeps check-then-add atomic; equals() overrides on
            // listeners are ignored.
            if (globalListeners.none { it === listener }) {
                globalListeners.add(listener)
                logger.d("Registered global ad-revenue listener: ${listener::class.java.name}")
            }
        }
    }

    fun unregister(listener: CloudXAdRevenueListener) {
        synchronized(globalListeners) { globalListeners.removeAll { it === listener } }
    }

    fun dispatch(cloudXAd: CloudXAd, perAdListener: CloudXAdRevenueListener?) {
        if (suppressedForTestMode(cloudXAd)) return
        // The per-ad listener is notified before any global listener; a throw in one is caught and
        // never stops the rest.
        perAdListener?.let { notify(it, cloudXAd) }
        // CopyOnWriteArrayList iterates a snapshot, so a listener may unregister itself or others
        // during dispatch without breaking the loop.
        globalListeners.forEach { notify(it, cloudXAd) }
    }

    /**
     * Delivers only to the given per-ad [listener]; global listeners are not notified.
     * Suppressed in test mode and never throws.
     */
    fun dispatchToAdListener(cloudXAd: CloudXAd, listener: CloudXAdRevenueListener?) {
        if (suppressedForTestMode(cloudXAd)) return
        if (listener != null) notify(listener, cloudXAd)
    }

    /** True (and logs) when the callback must be suppressed for test-mode. */
    private fun suppressedForTestMode(cloudXAd: CloudXAd): Boolean {
        if (!testModeProvider()) return false
        logger.i(
            "Ad revenue callback skipped: session is in test mode " +
                "(adUnitId=${cloudXAd.adUnitId}, placement=${cloudXAd.placement}, bidder=${cloudXAd.networkName})"
        )
        return true
    }

    private fun notify(listener: CloudXAdRevenueListener, cloudXAd: CloudXAd) {
        try {
            listener.onAdRevenuePaid(cloudXAd)
        } catch (e: LinkageError) {
            // Missing class or incompatible binary in the listener: skip it, but log and report.
            reportFailure(listener, e.message ?: "link failure", e)
        } catch (e: Exception) {
            reportFailure(listener, e.message ?: e.javaClass.simpleName, e)
        }
    }

    /**
     * A listener threw: it is skipped, and the failure is logged at error level and reported as a
     * GlobalAdRevenueListenerError telemetry event.
     */
    private fun reportFailure(listener: CloudXAdRevenueListener, message: String, cause: Throwable) {
        val listenerClass = listener::class.java.name
        logger.e("Global ad-revenue listener threw, skipping: $listenerClass", cause)
        TelemetryMetricsCollector.instance.track(
            TelemetryMetric.GlobalAdRevenueListenerError(
                listenerClass,
                TelemetryError(
                    CloudXErrorCode.INTERNAL_ERROR.code,
                    message,
                    cause.toString(),
                ),
            ),
        )
    }

    fun clear() {
        // Also resets the test-mode provider, so after clear() callbacks are delivered again until
        // a new provider is set.
        globalListeners.clear()
        testModeProvider = { false }
    }
}
