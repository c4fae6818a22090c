package io.cloudx.adapter.moloco

import com.moloco.sdk.publisher.Initialization
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.init.MolocoInitParams

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

/**
 * Starts the Moloco SDK with the app key from the server extras; once Moloco reports itself
 * initialized, later calls succeed at once without starting it again.
 */
object Initializer : CloudXAdapterInitializer() {

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val logger = params.logger

        // Uses Moloco's own state, so an init finished by anyone counts. There is no local flag.
        if (Moloco.isInitialized()) {
            logger.d("Moloco SDK already initialized")
            listener.onInitialized()
            return
        }

        val appKey = params.serverExtras.getMolocoAppKey()
        // A missing or empty app key cannot start Moloco, so init fails before any Moloco call.
        if (appKey.isNullOrEmpty()) {
            logger.e("Moloco app key is null or empty")
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Moloco app key is null or empty")
            )
            return
        }

        logger.d("Initializing Moloco SDK v$MolocoSdkVersion with app key: $appKey")

        // The application context is passed so the SDK never holds on to an Activity.
        val initParams = MolocoInitParams(
            params.context.applicationContext,
            appKey,
            getMolocoMediationInfo(),
        )
        // The result is reported only from this callback. Any status other than SUCCESS is a
        // failure, with Moloco's description in the message.
        Moloco.initialize(initParams) { status ->
            if (status.initialization == Initialization.SUCCESS) {
                logger.d("Moloco SDK v$MolocoSdkVersion initialized successfully")
                listener.onInitialized()
            } else {
                logger.e("Moloco SDK failed to initialize: ${status.description}")
                listener.onInitializationFailed(
                    CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                        "Moloco init failed: ${status.description}"
                    )
                )
            }
        }
    }
}
