/*
 * Interstitial adapter that never produces an ad. Both load and show pass the error it was built
 * with straight to its listener. isAdReady is always false.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

internal class FailedInterstitialAdapter(
    private val listener: CloudXInterstitialAdapterListener,
    private val error: CloudXError
) : CloudXInterstitialAdapter() {
    override fun load(params: CloudXAdapterLoadParams) {
        listener.onAdError(error)
    }

    override fun show(params: CloudXAdapterShowParams) {
        listener.onAdError(error)
    }

    /**
     * Holds nothing that needs releasing.
     */
    override fun destroy() {}

    override fun isAdReady(): Boolean = false
}
