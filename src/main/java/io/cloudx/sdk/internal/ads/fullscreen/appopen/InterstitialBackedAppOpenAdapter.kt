package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter

/**
 * Presents an interstitial adapter as an app-open adapter, for networks (and the SDK's own
 * renderer) that have no app-open ad of their own. Its callbacks already reach the app-open
 * listener through [asInterstitialAdapterListener]; every call here is forwarded as is, thread
 * requirements included.
 */
internal class InterstitialBackedAppOpenAdapter(
    private val interstitialAdapter: CloudXInterstitialAdapter,
) : CloudXAppOpenAdapter() {

    /**
     * The wrapped interstitial's thread requirements are reported unchanged, so load and show are
     * called on the thread that adapter asks for.
     */
    override val loadThreadRequirement: CloudXAdapterThreadRequirement
        get() = interstitialAdapter.loadThreadRequirement

    override val showThreadRequirement: CloudXAdapterThreadRequirement
        get() = interstitialAdapter.showThreadRequirement

    override fun load(params: CloudXAdapterLoadParams) {
        interstitialAdapter.load(params)
    }

    override fun show(params: CloudXAdapterShowParams) {
        interstitialAdapter.show(params)
    }

    override fun isAdReady(): Boolean = interstitialAdapter.isAdReady()

    /**
     * Destroy is forwarded, so the wrapped adapter is torn down together with this one.
     */
    override fun destroy() {
        interstitialAdapter.destroy()
    }
}
