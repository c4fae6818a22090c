/*
 * Starts the Vungle SDK and reports the outcome to the core SDK's listener. initialize returns
 * success at once if an earlier call already succeeded; otherwise it reads the app ID from server
 * extras, registers the integration name and version, and calls VungleAds.init. The result arrives
 * later through an InitializationListener that updates the shared flag and forwards either success
 * or a CloudX error.
 */
package io.cloudx.adapter.vungle

import com.vungle.ads.InitializationListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Vungle Adapter Initializer
 *
 * - Simple initialization with application ID
 * - Specific error handling and logging
 * - One-time initialization pattern
 * - Uses VungleAds.init() directly
 */
internal object Initializer : CloudXAdapterInitializer() {
    /**
     * Shared across all calls; set to true only after Vungle reports success, so a failed or
     * still-running init leaves it false and the next initialize call tries again.
     */
    private val initialized = AtomicBoolean(false)

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val logger = params.logger
        val context = params.context
        val serverExtras = params.serverExtras

        if (initialized.get()) {
            logger.d("Vungle SDK already initialized")
            listener.onInitialized()
            return
        }

        val applicationId = getVungleAppId(serverExtras)
        // A null or empty ID fails fast with an invalid-server-extras error, and VungleAds.init is
        // never reached.
        if (applicationId.isNullOrEmpty()) {
            logger.e("Vungle app ID is null or empty")
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    errorMessage = "Vungle app ID is null or empty"
                )
            )
            return
        }

        logger.d("Initializing Vungle SDK with app id: $applicationId")
        // Registers the integration name and adapter version before init; the version matches
        // adapterVersion in MetadataProvider.
        VungleAds.setIntegrationName(
            "cloudx",
            "7.7.7.0"
        )

        val initializationListener = object : InitializationListener {
            override fun onSuccess() {
                logger.d("Vungle SDK v${VungleAds.getSdkVersion()} initialized successfully")
                initialized.set(true)
                listener.onInitialized()
            }

            override fun onError(vungleError: VungleError) {
                // Cleared on error so that a later initialize call retries instead of reporting
                // success.
                initialized.set(false)
                logger.e("Vungle SDK failed to initialize: ${vungleError.errorMessage}")
                listener.onInitializationFailed(
                    CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                        errorMessage = vungleError.errorMessage
                    )
                )
            }
        }

        // Passes the application context rather than the caller's context, so the SDK holds the
        // longer-lived object, not something like an Activity.
        VungleAds.init(context.applicationContext, applicationId, initializationListener)
    }
}
