/*
 * Initializes the Pangle SDK for CloudX and reports the result to the init listener. An
 * AtomicBoolean records a successful init so that later calls go straight to onInitialized. A
 * failure clears the flag, so a later call tries again with fresh server extras.
 */
package io.cloudx.adapter.pangle

import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.atomic.AtomicBoolean

object Initializer : CloudXAdapterInitializer() {
    private val initialized = AtomicBoolean(false)

    @Suppress("MissingPermission")
    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val logger = params.logger
        val context = params.context
        val serverExtras = params.serverExtras
        // After a success, repeated calls skip app ID checks and the SDK init call and report
        // success right away.
        if (initialized.get()) {
            logger.d("Pangle SDK already initialized")
            listener.onInitialized()
            return
        }

        val appId = getPangleAppId(serverExtras)
        // Null and empty app IDs are both rejected as invalid server extras before Pangle is
        // called.
        if (appId.isNullOrEmpty()) {
            logger.e("Pangle app ID is null or empty")
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Pangle app ID is null or empty")
            )
            return
        }

        logger.d("Initializing Pangle SDK with app id: $appId")

        // Debug logging follows CloudX test mode, the adx ID matches the one
        // BidRequestExtrasProvider sets on bid requests, and multi-process support is turned off.
        val config = PAGConfig.Builder()
            .setUserData(pangleMediationUserData())
            .appId(appId)
            .debugLog(params.testMode)
            .setAdxId("312")
            .supportMultiProcess(false)
            .build()

        // The application context is passed instead of the caller's context, which avoids handing
        // Pangle a shorter-lived context such as an Activity.
        PAGSdk.init(context.applicationContext, config, object : PAGSdk.PAGInitCallback {
            override fun success() {
                initialized.set(true)
                logger.d("Pangle SDK v${PAGSdk.getSDKVersion()} initialized successfully")
                listener.onInitialized()
            }

            override fun fail(code: Int, msg: String?) {
                // Pangle's failure code and message are folded into an
                // ADAPTER_INITIALIZATION_ERROR so the listener sees both.
                initialized.set(false)
                logger.e("Pangle SDK failed to initialize: code=$code, message=$msg")
                listener.onInitializationFailed(
                    CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError("Pangle init failed: code=$code, message=$msg")
                )
            }
        })
    }
}
