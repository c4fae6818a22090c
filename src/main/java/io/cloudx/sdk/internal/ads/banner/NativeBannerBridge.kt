/*
 * Serves a banner slot with a native ad. `load` builds native adapter params from the banner
 * params, adds the container size to the local extras, creates a native adapter through the
 * factory and starts its load. Native callbacks are forwarded to the banner listener on the main
 * thread. When an ad loads, a view is built from a size-based binder, filled with the ad's assets
 * and registered for interaction before it is handed over as the banner view. The created adapter
 * is kept so that `destroy` can release it and clear the reference.
 */
package io.cloudx.sdk.internal.ads.banner

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXNativeAdViewBinder
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.nativead.NativeInBannerBinders

/**
 * Bridges the mediation banner surface API ([CloudXAdViewAdapter]) to a native-in-banner implementation.
 *
 * Reuses the existing native adapter pipeline and embeds its view into the banner container.
 */
internal class NativeBannerBridge(
    private val adViewParams: CloudXAdViewAdapterParams,
    private val nativeFactory: CloudXNativeAdAdapterFactory,
) : CloudXAdViewAdapter() {

    /**
     * Assigned after `load` has started the native adapter; `destroy` releases it and resets it to
     * null.
     */
    private var nativeAdapter: CloudXNativeAdAdapter? = null
    /**
     * Lazy, so the handler is only created when a callback first arrives off the main thread.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    override fun load(params: CloudXAdapterLoadParams) {
        val listener = adViewParams.listener

        // Dispatch container attachment and listener callbacks on the UI thread.
        fun runOnMain(block: () -> Unit) {
            // On the main looper the block runs inline, before the native callback returns; from
            // any other thread it is queued on the main handler and runs later.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                block()
            } else {
                mainHandler.post { block() }
            }
        }

        val nativeParams = buildNativeParams(
            object : CloudXNativeAdAdapterListener {
                override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) {
                    runOnMain {
                        val binder = selectBinder(adViewParams.adViewSize)
                        val adView = CloudXNativeAdView(adViewParams.context, binder)
                        populateAssets(adView, nativeAd)

                        @Suppress("DEPRECATION")
                        val registered = nativeAd.prepareForInteraction(
                            listOfNotNull(
                                adView.titleView,
                                adView.bodyView,
                                adView.callToActionView,
                                adView.iconView,
                            ),
                            adView,
                        )

                        // When registration fails, the view is never given to the listener and an
                        // error is reported instead, so this path ends in either `onAdLoaded` or
                        // `onAdError`.
                        if (!registered) {
                            adViewParams.logger.e("Native ad failed to register for interaction")
                            listener.onAdError(
                                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                                    "Native ad failed to register for interaction"
                                )
                            )
                            return@runOnMain
                        }

                        listener.onAdLoaded(adView, extraInfo)
                    }
                }

                // A single native impression becomes two banner callbacks, displayed then
                // impression, in that order.
                override fun onAdImpression(extraInfo: Bundle?) {
                    runOnMain {
                        listener.onAdDisplayed(extraInfo)
                        listener.onAdImpression(extraInfo)
                    }
                }

                override fun onAdClicked(extraInfo: Bundle?) {
                    runOnMain { listener.onAdClicked(extraInfo) }
                }

                override fun onAdClosed(extraInfo: Bundle?) {
                    runOnMain { listener.onAdHidden(extraInfo) }
                }

                // Expiry has no banner callback of its own, so it reaches the listener as an
                // internal error.
                override fun onAdExpired(extraInfo: Bundle?) {
                    runOnMain {
                        listener.onAdError(
                            CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Native ad expired"),
                            extraInfo,
                        )
                    }
                }

                override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                    runOnMain { listener.onAdError(error, extraInfo) }
                }
            }
        )

        // The adapter is stored only after its `load` call returns, so any callback delivered
        // synchronously inside `load` runs before `nativeAdapter` is updated.
        val createdAdapter = nativeFactory.create(nativeParams)
        createdAdapter.load(params)
        nativeAdapter = createdAdapter
    }

    override fun destroy() {
        nativeAdapter?.destroy()
        nativeAdapter = null
    }

    private fun buildNativeParams(listener: CloudXNativeAdAdapterListener): CloudXNativeAdAdapterParams {
        // The size entries go into a new map built with `plus`, where the right-hand map wins, so
        // an existing width or height key in `localExtras` is replaced by the ad view size.
        return AdapterParamsFactory.createNativeParams(
            context = adViewParams.context,
            adUnitId = adViewParams.adUnitId,
            adm = adViewParams.adm,
            serverExtras = adViewParams.serverExtras,
            localExtras = adViewParams.localExtras + mapOf(
                // Banner container target dimensions for the native adapter.
                KEY_CONTAINER_TARGET_WIDTH to adViewParams.adViewSize.w,
                KEY_CONTAINER_TARGET_HEIGHT to adViewParams.adViewSize.h,
            ),
            listener = listener,
            component = "NativeInBannerBridge",
        )
    }

    /**
     * Each text asset is set only when the binder's layout provides that view, and the
     * call-to-action text only when its view is a `TextView`. Media and options views are moved
     * into their content containers when both the asset and the container exist.
     */
    private fun populateAssets(view: CloudXNativeAdView, ad: CloudXNativeAd) {
        view.titleView?.text = ad.title
        view.bodyView?.text = ad.body
        view.advertiserView?.text = ad.advertiser
        (view.callToActionView as? TextView)?.text = ad.callToAction

        ad.icon?.drawable?.let { drawable ->
            view.iconView?.setImageDrawable(drawable)
        }

        ad.mediaView?.let { media ->
            view.mediaContentViewGroup?.let { reparent(media, it) }
        }

        ad.optionsView?.let { options ->
            view.optionsContentViewGroup?.let { reparent(options, it) }
        }
    }

    /**
     * The child is first removed from its current parent, because `addView` throws for a view that
     * already has one. The target is then emptied so it holds only this child.
     */
    private fun reparent(child: android.view.View, target: ViewGroup) {
        (child.parent as? ViewGroup)?.removeView(child)
        target.removeAllViews()
        target.addView(child)
    }

    /**
     * For example, `CloudXAdViewSize.standard` gets the compact binder, and any other size gets
     * the mrec binder.
     */
    internal fun selectBinder(size: CloudXAdViewSize): CloudXNativeAdViewBinder {
        return when (size) {
            CloudXAdViewSize.standard -> NativeInBannerBinders.compact()
            else -> NativeInBannerBinders.mrec()
        }
    }

    /**
     * These keys carry the banner width and height into the native adapter's local extras in
     * `buildNativeParams`.
     */
    companion object {
        /** Banner container target width. */
        const val KEY_CONTAINER_TARGET_WIDTH: String = "cloudx_container_target_width"

        /** Banner container target height. */
        const val KEY_CONTAINER_TARGET_HEIGHT: String = "cloudx_container_target_height"
    }
}
