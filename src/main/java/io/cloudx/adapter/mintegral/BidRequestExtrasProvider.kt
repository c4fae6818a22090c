/*
 * Fetches a Mintegral buyer UID for one ad format and hands it to the host as a bid-request extra.
 * The flow is: check the SDK is initialized, map the CloudX format to a Mintegral ad type, ask
 * BidManager for a token filtered by that type, then report through the listener. A missing SDK,
 * an empty token and a thrown exception each end in onExtrasProvisionFailed rather than a return
 * value.
 */
package io.cloudx.adapter.mintegral

import android.os.Bundle

import com.mbridge.msdk.mbbid.out.BidConstants
import com.mbridge.msdk.mbbid.out.BidManager

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement

/**
 * Bid request extras provider for Mintegral adapter.
 *
 * Provides bid tokens that are used in CloudX bid requests.
 * The bid token is obtained from Mintegral SDK's BidManager.
 */
internal object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {

    /**
     * Declares that provideExtras must run off the main thread; the BidManager call inside it is
     * synchronous and blocks that thread.
     */
    override val extrasThreadRequirement: CloudXAdapterThreadRequirement =
        CloudXAdapterThreadRequirement.BACKGROUND

    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val logger = params.logger
        val context = params.context
        
        // Check if Mintegral SDK is initialized
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized, cannot get bid token")
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "Mintegral SDK not initialized"
                )
            )
            return
        }
        
        val mbAdType = toMintegralBidAdType(params.adFormat)
        logger.d("Requesting Mintegral buyer UID for format ${params.adFormat.name} (adType=$mbAdType)")
        
        try {
            // Get bid token from Mintegral BidManager with proper filter
            val adFilter = mapOf(
                BidConstants.BID_FILTER_KEY_AD_TYPE to mbAdType
            )
            // Passes the application context, not the caller's context, together with the ad-type
            // filter.
            val bidToken = BidManager.getBuyerUid(context.applicationContext, adFilter)
            
            // Both null and "" count as failure, so no empty token is ever put into the bundle.
            if (bidToken.isNullOrEmpty()) {
                logger.w("Mintegral bid token is null or empty")
                params.listener.onExtrasProvisionFailed(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                        "Mintegral bid token is null or empty"
                    )
                )
            } else {
                logger.d("Bid token collected successfully")
                params.listener.onExtrasProvided(
                    Bundle().apply {
                        // Readers of the bundle look the token up by this exact key, so renaming
                        // it changes what they find.
                        putString("bid_token", bidToken)
                    }
                )
            }
        } catch (e: Exception) {
            // Any Exception from building the filter or from getBuyerUid becomes
            // ADAPTER_INTERNAL_ERROR with the cause attached; Throwables that are not Exceptions
            // still propagate.
            logger.e("Failed to get Mintegral buyer UID", e)
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                    "Failed to get Mintegral buyer UID",
                    e
                )
            )
        }
    }
}
