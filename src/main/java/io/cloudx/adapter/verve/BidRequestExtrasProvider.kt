/*
 * Supplies HyBid's encoded request signal and SDK version as bid request extras, and reports to
 * the listener exactly once per call, with either a filled bundle or a failure.
 */
package io.cloudx.adapter.verve

import android.os.Bundle

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.toCloudXError

import net.pubnative.lite.sdk.HyBid

object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {
    override val extrasThreadRequirement = CloudXAdapterThreadRequirement.ANY

    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val logger = params.logger
        // Any exception from HyBid is logged and turned into null, so it takes the same failure
        // path as an empty or blank signal.
        val requestSignal = runCatching { HyBid.getEncodedCustomRequestSignalData() }
            .onFailure { logger.e("Failed to collect request signal: ${it.message}") }
            .getOrNull()
        if (requestSignal.isNullOrBlank()) {
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Request signal is null or empty")
            )
            return
        }
        // A new bundle is built per call, with the keys bid_token and sdk_version.
        val extras = Bundle().apply {
            putString("bid_token", requestSignal)
            putString("sdk_version", verveHybidSdkVersion())
        }
        params.listener.onExtrasProvided(extras)
    }
}
