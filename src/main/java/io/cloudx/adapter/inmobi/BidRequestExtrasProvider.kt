/*
 * Supplies the InMobi bid token that CloudX attaches to a bid request. Each call reports exactly
 * one outcome through the params listener: a failure if the InMobi SDK is not initialized or
 * returns no token, otherwise a Bundle holding the token under the bid_token key.
 */
package io.cloudx.adapter.inmobi

import android.os.Bundle

import com.inmobi.sdk.InMobiSdk

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement

internal object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {

    /**
     * Asks the caller to run provideExtras on the main thread.
     */
    override val extrasThreadRequirement: CloudXAdapterThreadRequirement =
        CloudXAdapterThreadRequirement.MAIN

    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val logger = params.logger

        // Check if InMobi SDK is initialized
        if (!InMobiSdk.isSDKInitialized()) {
            logger.e("InMobi SDK not initialized, cannot get bid token")
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "InMobi SDK not initialized"
                )
            )
            return
        }

        val inMobiExtras = getInMobiExtras(params.sdkVersion)
        logger.d("Requesting InMobi token with partner extras: $inMobiExtras")

        val token = InMobiSdk.getToken(inMobiExtras, null)

        // Null and empty strings both count as missing, so an empty token is reported as
        // ADAPTER_INTERNAL_ERROR and never placed in the Bundle.
        if (!token.isNullOrEmpty()) {
            logger.d("Bid token collected successfully")
            val extras = Bundle().apply {
                putString("bid_token", token)
            }
            params.listener.onExtrasProvided(extras)
        } else {
            logger.w("InMobi bid token is null or empty")
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                    "InMobi bid token is null or empty"
                )
            )
        }
    }
}
