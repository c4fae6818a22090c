/*
 * Collects a Pangle bid token for a CloudX bid request and returns it as extras. provideExtras
 * first checks that the Pangle SDK finished initializing. It then builds a PAGBiddingRequest with
 * a fixed adx ID, a banner size for the BANNER and MREC formats, and the ad unit's slot ID when
 * one exists. The token comes back asynchronously through a PAGBidCallback, whose success and
 * failure paths report to the CloudX listener.
 */
package io.cloudx.adapter.pangle

import android.os.Bundle
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.bytedance.sdk.openadsdk.api.bidding.PAGBiddingRequest
import com.bytedance.sdk.openadsdk.api.init.PAGBidCallback
import com.bytedance.sdk.openadsdk.api.init.PAGBidError
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.toCloudXError
import org.json.JSONObject

object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {
    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val logger = params.logger
        val context = params.context

        // Fails fast without calling Pangle: the listener gets ADAPTER_NOT_INITIALIZED and no
        // token request is made.
        if (!PAGSdk.isInitSuccess()) {
            logger.e("Pangle SDK not initialized, cannot get bid token")
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Pangle SDK not initialized")
            )
            return
        }

        // Build bidding request.
        val request = PAGBiddingRequest()
        // Initializer sets the same adx ID value on the init config, and the debug log below
        // repeats it as a literal, so all three must change together.
        request.adxId = "312"

        // Set banner size for banner-type formats
        val bannerSize = toPAGBannerSize(params.adFormat)
        // Only BANNER and MREC produce a size; other formats leave bannerSize unset on the
        // request.
        if (bannerSize != null) {
            request.bannerSize = bannerSize
        }

        // Set the slot ID (placement ID) from server extras for this ad-unit
        val slotId = getPanglePlacementIdForAdUnit(params.serverExtras, params.adUnitId)
        // A missing slot ID is only logged, not treated as an error, and the token is still
        // requested without one.
        if (slotId != null) {
            request.slotId = slotId
            logger.d("Set slot ID on bidding request: $slotId")
        } else {
            logger.d("No placement available for bidding request ad unit: ${params.adUnitId}")
        }

        logger.d("Bidding request: adxId=312, slotId=$slotId, bannerSize=${request.bannerSize}")

        PAGSdk.getBiddingToken(context, request, object : PAGBidCallback {
            override fun onBiddingTokenCollected(bidToken: String) {
                logger.d("Bid token collected (${bidToken.length} chars)")

                // The extras always carry "bid_token". "target_region" is added only when the
                // token parses as a JSON object with a non-empty value for that key.
                val extras = Bundle().apply {
                    putString("bid_token", bidToken)

                    // Pass target_region from the bid token along, if present.
                    val targetRegion = parseTargetRegion(bidToken, logger)
                    if (targetRegion != null) {
                        logger.d("Parsed target_region=$targetRegion from bid token")
                        putString("target_region", targetRegion)
                    } else {
                        logger.d("No target_region found in bid token")
                    }
                }

                logger.d("Providing extras: keys=${extras.keySet()}")
                params.listener.onExtrasProvided(extras)
            }

            // Every token failure maps to ADAPTER_INTERNAL_ERROR carrying Pangle's message, and
            // nothing is retried here.
            override fun onBiddingTokenFailed(error: PAGBidError) {
                logger.e("Bid token collection failed: ${error.message}")
                params.listener.onExtrasProvisionFailed(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                        "Pangle bid token error: ${error.message}"
                    )
                )
            }
        })
    }

    /**
     * Returns null instead of throwing. A token that is not a JSON object lands in the catch, and
     * optString gives an empty string for a missing key, which takeIf turns into null. Example:
     * {"target_region":"x"} yields "x", and {} yields null.
     */
    private fun parseTargetRegion(bidToken: String, logger: CloudXLogger): String? {
        return try {
            JSONObject(bidToken).optString("target_region").takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            logger.d("Could not parse target_region from bid token")
            null
        }
    }

    /**
     * Example: MREC maps to BANNER_W_300_H_250 and BANNER to BANNER_W_320_H_50; any other format
     * returns null, and no size is set.
     */
    private fun toPAGBannerSize(adFormat: CloudXAdFormat): PAGBannerSize? = when (adFormat) {
        CloudXAdFormat.BANNER -> PAGBannerSize.BANNER_W_320_H_50
        CloudXAdFormat.MREC -> PAGBannerSize.BANNER_W_300_H_250
        else -> null
    }
}
