/*
 * Fetches a Vungle bidding token and hands it to the core SDK as bid request extras. provideExtras
 * returns at once; the outcome comes later through one of two callbacks, which report either a
 * Bundle holding the token or an adapter internal error carrying Vungle's message.
 */
package io.cloudx.adapter.vungle

import com.vungle.ads.BidTokenCallback
import com.vungle.ads.VungleAds

import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import android.os.Bundle

internal object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {
    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val logger = params.logger
        val context = params.context

        logger.d("Requesting Vungle bid token")

        VungleAds.getBiddingToken(context, object : BidTokenCallback {
            override fun onBidTokenCollected(bidToken: String) {
                logger.d("Bid token collected successfully")
                // The token is stored under the key bid_token, which whoever reads these extras
                // must look up by that exact name.
                params.listener.onExtrasProvided(Bundle().apply {
                    putString("bid_token", bidToken)
                })
            }

            override fun onBidTokenError(errorMessage: String) {
                logger.e("Bid token collection failed: $errorMessage")
                // The error wraps Vungle's message with a prefix, so logs and listeners can tell
                // it came from token collection.
                params.listener.onExtrasProvisionFailed(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                        errorMessage = "Vungle bid token error: $errorMessage"
                    )
                )
            }
        })
    }
}
