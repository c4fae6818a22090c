/*
 * Starts the Meta Audience Network SDK for CloudX and records success in a file-level flag, so
 * later initialize calls skip the SDK start. Test mode is applied on every call, before the flag
 * check, so a changed testMode still takes effect after startup. The outcome reaches the CloudX
 * listener through the SDK's init callback, or at once when the SDK is already initialized.
 */
package io.cloudx.adapter.meta

import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

private fun getMediationServiceIdentifier() = "CLOUDX_6.22.0.0:6.22.0"

/**
 * Set only inside the success callback, so a failed start leaves it false and the next initialize
 * call tries the SDK start again.
 */
private var isInitialized = false

private fun enableMetaAudienceNetworkTestMode(enable: Boolean) {
  AdSettings.setTestMode(enable)
  AdSettings.setDebugBuild(enable)
}

/**
 * Initializes Meta Audience Network once per process; later calls only re-apply the test mode
 * and report success.
 */
internal object Initializer : CloudXAdapterInitializer() {

  override fun initialize(params: CloudXAdapterInitParams) {
    val logger = params.logger
    val listener = params.listener

    enableMetaAudienceNetworkTestMode(params.testMode)

    if (isInitialized) {
      logger.d("Meta Audience Network SDK already initialized")
      listener.onInitialized()
      return
    }

    logger.d("Initializing Meta Audience Network SDK")
    AudienceNetworkAds.buildInitSettings(params.context.applicationContext)
      .withMediationService(getMediationServiceIdentifier())
      .withInitListener { result ->
        if (result.isSuccess) {
          isInitialized = true
          logger.d("Meta Audience Network SDK initialized")
          listener.onInitialized()
        } else {
          logger.e("Meta Audience Network SDK failed to initialize: ${result.message}")
          listener.onInitializationFailed(
            CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(result.message)
          )
        }
      }
      .initialize()
  }
}
