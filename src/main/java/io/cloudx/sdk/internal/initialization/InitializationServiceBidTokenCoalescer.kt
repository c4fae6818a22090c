package io.cloudx.sdk.internal.initialization

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure

/**
 * Collects a bid token through the seam's collector; fails with `ADAPTER_NOT_INITIALIZED`
 * while the seam has no provider or collector for the network yet.
 */
internal class InitializationServiceBidTokenCoalescer(private val bidTokenSeam: BidTokenWiringSeam) {
    suspend operator fun invoke(
        network: AdNetwork,
        format: CloudXAdFormat,
        token: String,
    ): CXResult<Bundle> {
        // Each field is read once into a local, so a concurrent rewiring cannot pair a provider
        // from one init with a collector from another mid-check. A network absent from the
        // providers map fails the same way as an unset collector.
        val provider = bidTokenSeam.providers[network]
        val collector = bidTokenSeam.collector
        return if (provider != null && collector != null) {
            collector.collectOne(network, provider, token, format, null)
        } else {
            CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toFailure(
                "Bid token collection not wired yet for $network",
            )
        }
    }
}
