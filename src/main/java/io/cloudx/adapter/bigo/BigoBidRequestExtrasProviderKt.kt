package io.cloudx.adapter.bigo

import android.os.Bundle

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.toCloudXError

import sg.bigo.ads.BigoAdSdk

/**
 * Key under which the Bigo bid token is placed in the bid request extras.
 */
private const val EXTRA_BID_TOKEN = "bid_token"

/**
 * Hands the Bigo bidder token to the bid request; exactly one listener callback fires per call.
 */
object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {

    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val logger = params.logger

        // Bigo builds no token before its init completes, so the failure is reported at once.
        if (!isBigoSdkInitialized(logger)) {
            logger.e("Bigo Ads SDK not initialized, cannot get bid token")
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Bigo Ads SDK not initialized")
            )
            return
        }

        // A throw from the SDK is treated like a missing token, so provideExtras never throws.
        val bidToken = runCatching { BigoAdSdk.getBidderToken() }
            .onFailure { logger.e("Failed to get Bigo Ads bidder token", it) }
            .getOrNull()
        if (bidToken.isNullOrEmpty()) {
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Bigo Ads bidder token is null or empty")
            )
            return
        }

        logger.d("Bid token collected (${bidToken.length} chars)")
        params.listener.onExtrasProvided(Bundle().apply {
            putString(EXTRA_BID_TOKEN, bidToken)
        })
    }
}
