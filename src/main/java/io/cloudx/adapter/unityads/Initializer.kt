package io.cloudx.adapter.unityads

import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer

/**
 * Starts Unity Ads with the game id from the server extras. Once Unity reports itself
 * initialized, later calls answer at once without initializing again.
 */
internal object Initializer : CloudXAdapterInitializer() {

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val logger = params.logger
        val context = params.context
        val serverExtras = params.serverExtras

        // An already initialized SDK answers synchronously, so the listener runs before initialize
        // returns.
        if (UnityAds.isInitialized()) {
            logger.d("Unity Ads SDK already initialized")
            listener.onInitialized()
            return
        }

        // Read only when Unity is not yet initialized, so later calls with bad extras still
        // succeed.
        val gameId = serverExtras.getUnityAdsGameId()
        // A missing or empty game id cannot start Unity Ads, so init fails with bad server extras.
        if (gameId.isNullOrEmpty()) {
            val errorMessage = "Unity Ads game ID is null or empty"
            logger.e(errorMessage)
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(errorMessage)
            )
            return
        }

        logger.d("Initializing Unity Ads SDK with game id: $gameId")

        // The application context is passed so the SDK does not hold on to an Activity; test mode
        // follows the SDK's own test mode.
        UnityAds.initialize(
            context.applicationContext,
            gameId,
            params.testMode,
            object : IUnityAdsInitializationListener {
                override fun onInitializationComplete() {
                    logger.d("Unity Ads SDK v${UnityAds.getVersion()} initialized successfully")
                    listener.onInitialized()
                }

                // Every Unity failure maps to ADAPTER_INITIALIZATION_ERROR, so the Unity error and
                // its message are kept in the error text to tell them apart.
                override fun onInitializationFailed(
                    error: UnityAds.UnityAdsInitializationError,
                    message: String
                ) {
                    logger.e("Unity Ads SDK failed to initialize: $error, $message")
                    listener.onInitializationFailed(
                        CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                            "[Unity Ads] init failed: $error, message=$message"
                        )
                    )
                }
            }
        )
    }
}
