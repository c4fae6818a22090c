/*
 * Starts the Digital Turbine SDK at most once per process and passes its outcome to every CloudX
 * init listener. initialize registers the listener under the pending lock, and only the first
 * caller goes on to check the app id, report the mediation name and version, and start the SDK;
 * callers that arrive before the outcome is known wait in pending. resolve records the outcome,
 * drains pending and notifies outside the lock, and calls after that replay the stored result
 * directly.
 */
package io.cloudx.adapter.digitalturbine

import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

import java.util.concurrent.atomic.AtomicBoolean

internal object Initializer : CloudXAdapterInitializer() {

    // DT's `initialize` is one-shot: callers arriving while it is in flight are queued
    // and all notified once it resolves; later callers get the cached result.
    private val started = AtomicBoolean(false)
    /**
     * Set only by resolve, after completedSuccess and completedError are written, so a caller that
     * sees it true under the lock reads the final outcome.
     */
    private val completed = AtomicBoolean(false)
    /**
     * Guarded by its own monitor, which also serves as the lock for the completed check in
     * initialize and for resolve.
     */
    private val pending = mutableListOf<CloudXAdapterInitListener>()
    @Volatile
    private var completedSuccess = false
    @Volatile
    private var completedError: CloudXError? = null

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val logger = params.logger
        val context = params.context
        val extras = params.serverExtras

        synchronized(pending) {
            if (completed.get()) {
                logger.d("Digital Turbine SDK init already resolved; replaying cached result")
                if (completedSuccess) listener.onInitialized()
                else listener.onInitializationFailed(
                    completedError ?: CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                        "Digital Turbine init failed (no detail)",
                    ),
                )
                return
            }
            // The first caller's own listener also goes into pending, so it is notified through
            // resolve like the queued ones.
            val firstCall = started.compareAndSet(false, true)
            pending.add(listener)
            if (!firstCall) {
                logger.d("Digital Turbine SDK init in flight; queueing listener")
                return
            }
        }

        val appId = extras.getDigitalTurbineAppId()
        if (appId.isNullOrEmpty()) {
            logger.e("Digital Turbine app ID is null or empty")
            // started and completed both end up true here, so every later call replays this
            // failure and this object never starts the SDK in the process.
            resolve(
                success = false,
                error = CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Digital Turbine app ID is null or empty",
                ),
            )
            return
        }

        // Identify the mediation layer and the adapter version to DT.
        InneractiveAdManager.setMediationName(mediationIdentifier)
        InneractiveAdManager.setMediationVersion(MetadataProvider.adapterVersion)

        logger.d("Initializing Digital Turbine Marketplace SDK with app id: $appId")

        InneractiveAdManager.initialize(context.applicationContext, appId) { status ->
            if (status === OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY) {
                logger.d("Digital Turbine SDK initialized")
                resolve(success = true, error = null)
            } else {
                logger.e("Digital Turbine SDK failed to initialize: $status")
                resolve(
                    success = false,
                    error = CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                        "Digital Turbine init status=$status",
                    ),
                )
            }
        }
    }

    private fun resolve(success: Boolean, error: CloudXError?) {
        val toNotify: List<CloudXAdapterInitListener>
        synchronized(pending) {
            completedSuccess = success
            completedError = error
            completed.set(true)
            // The list is copied and cleared inside the lock, and the listeners are called after
            // leaving it, so listener callbacks never run while other threads wait on the lock in
            // initialize.
            toNotify = pending.toList()
            pending.clear()
        }
        toNotify.forEach { listener ->
            if (success) listener.onInitialized()
            else listener.onInitializationFailed(
                error ?: CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                    "Digital Turbine init failed (no detail)",
                ),
            )
        }
    }
}
