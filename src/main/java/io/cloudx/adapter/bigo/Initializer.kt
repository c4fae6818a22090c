package io.cloudx.adapter.bigo

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.atomic.AtomicBoolean
import sg.bigo.ads.BigoAdSdk
import sg.bigo.ads.api.AdConfig

object Initializer : CloudXAdapterInitializer() {

    // Set once the SDK init succeeds or is found to be already done.
    internal val initialized = AtomicBoolean(false)

    // Set to true when an initialize() call starts the SDK init; reset on failure
    // so the next caller may retry a fresh SDK init. Serializes the actual SDK init call.
    private val started = AtomicBoolean(false)

    // Set once an init resolves successfully; later initialize() calls short-circuit.
    private val completed = AtomicBoolean(false)

    // Listeners waiting on the in-flight init.
    // Drained and notified once the in-flight init resolves.
    private val pending = mutableListOf<CloudXAdapterInitListener>()

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener

        // The lock on pending guards both the flag checks and the queue, so a listener cannot be
        // added after resolve() has drained it.
        synchronized(pending) {
            // Skip init if a previous one already completed or the SDK reports initialized.
            if (completed.get() || bigoSdkReportsInitialized(params.logger)) {
                params.logger.d("Bigo Ads SDK already initialized")
                initialized.set(true)
                listener.onInitialized()
                return
            }

            // Another caller is mid-init; queue this listener and return.
            if (!started.compareAndSet(false, true)) {
                params.logger.d("Bigo Ads SDK init in flight; queueing listener")
                pending.add(listener)
                return
            }

            // We won the started race; do not invoke yet, just add to the queue.
            pending.add(listener)
        }

        // Outside the lock: extract serverExtras, build config, call init.
        val appId = params.serverExtras.getBigoAppId()
        // This failure resolves through resolve(), which resets started, so a later call with
        // valid extras can retry.
        if (appId.isNullOrEmpty()) {
            params.logger.e("Bigo Ads appId is null or empty")
            resolve(
                toCloudXError(
                    CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS,
                    "Bigo Ads appId is null or empty",
                    null,
                ),
            )
            return
        }

        // Test mode maps to Bigo debug mode.
        val adConfig = AdConfig.Builder()
            .setAppId(appId)
            .setDebug(params.testMode)
            .build()

        params.logger.d(
            "Initializing Bigo Ads SDK v6.0.1 with appId: $appId, testMode: ${params.testMode}",
        )

        // If the SDK init throws, resolve waiters with an error.
        try {
            // The application context is passed so the SDK never holds on to an Activity.
            BigoAdSdk.initialize(
                params.context.applicationContext,
                adConfig,
                createInitListener(params.logger),
            )
        } catch (t: Throwable) {
            // A synchronous throw may come before the callback fires; resolve() notifies every
            // queued listener once either way.
            params.logger.e("Bigo Ads SDK init threw", t)
            resolve(
                toCloudXError(
                    CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR,
                    t.message ?: "Bigo Ads SDK init threw",
                    t,
                ),
            )
        }
    }

    private fun createInitListener(logger: CloudXLogger): BigoAdSdk.InitListener =
        BigoAdSdk.InitListener {
            // Re-check the SDK's own flag before treating the callback as success.
            if (bigoSdkReportsInitialized(logger)) {
                logger.d("Bigo Ads SDK v6.0.1 initialized successfully")
                resolve(null)
            } else {
                val msg = "Bigo Ads SDK reported init completion but is not initialized"
                logger.e(msg)
                resolve(
                    toCloudXError(CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR, msg, null),
                )
            }
        }

    /**
     * A null error means success. Listeners are copied and cleared under the lock but called
     * outside it, so a callback that re-enters initialize() does not deadlock.
     */
    private fun resolve(error: CloudXError?) {
        val waiters = synchronized(pending) {
            if (error == null) {
                initialized.set(true)
                completed.set(true)
            } else {
                // Reset so the next caller may retry init.
                started.set(false)
            }
            val snapshot = pending.toList()
            pending.clear()
            snapshot
        }
        for (w in waiters) {
            if (error == null) w.onInitialized() else w.onInitializationFailed(error)
        }
    }
}
