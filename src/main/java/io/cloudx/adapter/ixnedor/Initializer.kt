package io.cloudx.adapter.ixnedor

import com.ixnedor.sdk.adsbase.IxnedorSDK

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide singleton; Ixnedor's init returns at once, so the flag is set right after it and a
 * failed init is retried on the next call.
 */
internal object Initializer : CloudXAdapterInitializer() {

    /**
     * Set only after IxnedorSDK.init returns without throwing. A failed attempt leaves it false,
     * so the next initialize call tries again.
     */
    private val initialized = AtomicBoolean(false)

    /**
     * Checked by the adapters before every load.
     */
    fun isInitialized(): Boolean = initialized.get()

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val logger = params.logger

        // Once init has succeeded, later calls report success without starting Ixnedor again.
        if (initialized.get()) {
            logger.d("Ixnedor SDK already initialized")
            listener.onInitialized()
            return
        }

        // A null or empty app ID fails before any Ixnedor call, and the flag stays false.
        val appId = params.serverExtras.getIxnedorAppId()
        if (appId.isNullOrEmpty()) {
            logger.e("Ixnedor app ID is null or empty")
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Ixnedor app ID is null or empty")
            )
            return
        }

        logger.d("Initializing Ixnedor SDK with app id: $appId, testMode: ${params.testMode}")

        try {
            // Applied on every attempt, including a retry after a failed init.
            IxnedorSDK.setTestAdsEnabled(params.testMode)
            // Return ads are turned off; the application context keeps the SDK from holding an
            // activity.
            IxnedorSDK.init(params.context.applicationContext, appId, false)
            initialized.set(true)
            logger.d("Ixnedor SDK initialized successfully")
            listener.onInitialized()
        } catch (e: Exception) {
            logger.e("Ixnedor SDK failed to initialize", e)
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError("Ixnedor init failed: ${e.message}", e)
            )
        }
    }
}
