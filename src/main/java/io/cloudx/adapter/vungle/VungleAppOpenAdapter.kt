package io.cloudx.adapter.vungle

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener

/**
 * CloudX App Open adapter backed by Vungle's interstitial SDK.
 *
 * All calls are delegated to [VungleInterstitialAdapter], which is created with the
 * `CloudXAppOpenAdapter` ad format. Lifecycle callbacks are forwarded to the app-open listener
 * through `asInterstitialAdapterListener`.
 */
internal class VungleAppOpenAdapter(
    context: Context,
    serverExtras: Bundle,
    adm: String,
    listener: CloudXAppOpenAdapterListener?,
    logger: CloudXLogger
) : CloudXAppOpenAdapter() {

    /**
     * App-open reuses the interstitial path; only the ad format string differs, so Vungle can tell
     * the two apart.
     */
    private val delegate = VungleInterstitialAdapter(
        context = context,
        serverExtras = serverExtras,
        adm = adm,
        listener = listener?.asInterstitialAdapterListener(),
        logger = logger,
        adapterAdFormat = ADAPTER_AD_FORMAT_APP_OPEN
    )

    /**
     * Every member only forwards to the delegate; this class holds no state of its own.
     */
    override fun load(params: CloudXAdapterLoadParams) = delegate.load(params)

    override fun show(params: CloudXAdapterShowParams) = delegate.show(params)

    override fun isAdReady(): Boolean = delegate.isAdReady()

    override fun destroy() = delegate.destroy()

    private companion object {
        const val ADAPTER_AD_FORMAT_APP_OPEN = "CloudXAppOpenAdapter"
    }
}
