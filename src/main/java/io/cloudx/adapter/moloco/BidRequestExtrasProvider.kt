package io.cloudx.adapter.moloco

import android.os.Bundle

import com.moloco.sdk.publisher.Moloco

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.toCloudXError

/**
 * Collects the Moloco bid token for a bid request; exactly one listener callback fires per call.
 */
object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {

    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val logger = params.logger

        // Moloco builds no token before its init completes, so the failure is reported at once.
        if (!Moloco.isInitialized()) {
            logger.e("Moloco SDK not initialized, cannot get bid token")
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Moloco SDK not initialized")
            )
            return
        }

        logger.d("Requesting Moloco bid token")
        // Only the application context goes in, so the pending callback holds no Activity. Both
        // listener outcomes fire from inside this callback.
        Moloco.getBidToken(params.context.applicationContext) { bidToken, errorType ->
            // A signal collection error or an empty token is a failure; the token is never sent
            // blank.
            if (errorType != null || bidToken.isEmpty()) {
                // With no error type and an empty token, the reason is "empty bid token".
                val reason = errorType?.let { "${it.name} (code=${it.errorCode})" } ?: "empty bid token"
                logger.e("Moloco bid token collection failed: $reason")
                params.listener.onExtrasProvisionFailed(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Moloco bid token error: $reason")
                )
            } else {
                logger.d("Bid token collected (${bidToken.length} chars)")
                params.listener.onExtrasProvided(Bundle().apply {
                    // Only a non-empty token reaches this bundle.
                    putString("bid_token", bidToken)
                })
            }
        }
    }
}
