/*
 * Initializes HyBid once per process with the app token from server extras, then reapplies any
 * privacy settings that PrivacyHandler stored earlier. An atomic flag guards against repeat setup.
 * If HyBid reports it is not initialized, the flag is cleared again so a later call can retry.
 * Adapters check isInitialized before they load.
 */
package io.cloudx.adapter.verve

import android.app.Application

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.toCloudXError

import java.util.concurrent.atomic.AtomicBoolean

import net.pubnative.lite.sdk.HyBid

object Initializer : CloudXAdapterInitializer() {
    private val initialized = AtomicBoolean(false)
    /**
     * True only when this flag and HyBid both agree, so a failed HyBid setup counts as not
     * initialized.
     */
    fun isInitialized(): Boolean =
        initialized.get() && HyBid.isInitialized()
    override val initThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    override fun initialize(params: CloudXAdapterInitParams) {
        val logger = params.logger
        val listener = params.listener
        val appToken = params.serverExtras.getVerveAppToken()
        // The token and context checks run before the flag is checked, so they fail even after an
        // earlier success.
        if (appToken.isNullOrBlank()) {
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Missing app token")
            )
            return
        }

        val application = params.context.applicationContext as? Application ?: run {
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError("Application context is required")
            )
            return
        }

        // Claims the flag atomically; a caller that loses reports success without calling HyBid
        // again.
        if (!initialized.compareAndSet(false, true)) {
            logger.d("SDK already initialized")
            listener.onInitialized()
            return
        }

        HyBid.setTestMode(params.testMode)
        HyBid.initialize(appToken, application)

        if (!HyBid.isInitialized()) {
            initialized.set(false)
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError("SDK initialization failed")
            )
            return
        }

        // HyBid has no user data manager before initialize, so privacy pushed earlier is applied now.
        PrivacyHandler.lastParams?.let(PrivacyHandler::updatePrivacySettings)
        logger.d("SDK initialized")
        listener.onInitialized()
    }
}
