/*
 * Wraps a native ad adapter so that it acts as a banner (ad view) adapter. load builds native
 * params from the banner params, creates the native adapter through the factory, starts its load
 * and keeps the adapter for later attach and destroy calls. Each native callback is moved onto the
 * main thread and translated into a banner listener event. On a successful load, the bridge
 * rejects video creatives in the standard size, picks a binder, builds a CloudXNativeAdView, fills
 * its slots and registers the clickable views before it reports the view.
 */
package io.cloudx.sdk.internal.ads.banner

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXNativeAdViewBinder
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.nativead.NativeAdmParser
import io.cloudx.sdk.internal.ads.nativead.NativeImageAssetBinder
import io.cloudx.sdk.internal.ads.nativead.NativeInAdViewBinders

internal class NativeAdViewBridge(
    private val adViewParams: CloudXAdViewAdapterParams,
    private val nativeFactory: CloudXNativeAdAdapterFactory,
) : CloudXAdViewAdapter() {

    /**
     * Holds the adapter created by load. It is null before load returns and after destroy, and in
     * those states onAttachedToAdViewContainer and destroy do nothing.
     */
    private var nativeAdapter: CloudXNativeAdAdapter? = null

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private fun runOnMain(block: () -> Unit) {
        // On the main thread the block runs inline. From any other thread it is posted to the main
        // looper, so banner listener calls and view work always happen on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    override fun load(params: CloudXAdapterLoadParams) {
        val bannerListener = adViewParams.listener
        val nativeListener = object : CloudXNativeAdAdapterListener {
            override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) {
                runOnMain {
                    // The stripped copy is sent to the banner listener, while the raw extraInfo is
                    // kept so that selectBinder can still read the routing flag.
                    val forwardExtraInfo = forwardExtraInfo(extraInfo)
                    // The video check runs before any view is built, so a rejected creative never
                    // reaches prepareForInteraction.
                    if (adViewParams.adViewSize == CloudXAdViewSize.standard && isVideoNative(nativeAd)) {
                        adViewParams.logger.e(VIDEO_IN_STANDARD_SLOT_MESSAGE)
                        bannerListener.onAdError(
                            CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(VIDEO_IN_STANDARD_SLOT_MESSAGE),
                            forwardExtraInfo
                        )
                        return@runOnMain
                    }
                    // For example, standard size with the flag set gives compactVisibleMedia, and
                    // MREC size gives mrec.
                    val binder = selectBinder(adViewParams.adViewSize, extraInfo)
                    val view = CloudXNativeAdView(adViewParams.context, binder)
                    populateAssets(view, nativeAd)
                    // Assets are populated before prepareForInteraction, so the views being
                    // registered already hold their content. A false result is reported as
                    // ADAPTER_INTERNAL_ERROR instead of a loaded view.
                    val registered = nativeAd.prepareForInteraction(buildClickableViews(view), view)
                    if (registered) {
                        bannerListener.onAdLoaded(view, forwardExtraInfo)
                    } else {
                        adViewParams.logger.e("Native ad failed to register for interaction")
                        bannerListener.onAdError(
                            CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                                "Native ad failed to register for interaction"
                            )
                        )
                    }
                }
            }

            override fun onAdImpression(extraInfo: Bundle?) {
                // One native impression produces two banner events, displayed and then impression,
                // and both receive the same extraInfo.
                runOnMain { bannerListener.onAdDisplayed(extraInfo); bannerListener.onAdImpression(extraInfo) }
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                runOnMain { bannerListener.onAdClicked(extraInfo) }
            }

            override fun onAdClosed(extraInfo: Bundle?) {
                runOnMain { bannerListener.onAdHidden(extraInfo) }
            }

            override fun onAdExpired(extraInfo: Bundle?) {
                // Expiry has no separate banner event, so it is reported as an
                // ADAPTER_INTERNAL_ERROR.
                runOnMain {
                    bannerListener.onAdError(
                        CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Native ad expired"), extraInfo
                    )
                }
            }

            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                runOnMain { bannerListener.onAdError(error, extraInfo) }
            }
        }
        val nativeParams = buildNativeParams(nativeListener)
        val adapter = nativeFactory.create(nativeParams)
        adapter.load(params)
        // The field is assigned only after adapter.load returns, so an attach or destroy call made
        // while load is still running sees null.
        nativeAdapter = adapter
    }

    override fun onAttachedToAdViewContainer() {
        nativeAdapter?.onAttachedToAdViewContainer()
    }

    override fun destroy() {
        nativeAdapter?.destroy()
        nativeAdapter = null
    }

    // MARK: - Region visibility forwarding

    /**
     * Forwards extraInfo to the banner listener. The
     * [KEY_REQUIRES_VISIBLE_MEDIA_VIEW] flag is only used for routing in
     * [selectBinder] and is stripped from a copy of the bundle before it is
     * forwarded. All other ExtraInfo keys pass through unchanged.
     */
    internal fun forwardExtraInfo(extraInfo: Bundle?): Bundle? {
        if (extraInfo == null) return null
        if (!extraInfo.containsKey(KEY_REQUIRES_VISIBLE_MEDIA_VIEW)) return extraInfo
        // A copy is edited so the caller's bundle keeps the flag. For example, {flag=true, x=1} is
        // forwarded as {x=1}, while a bundle without the flag is returned as the same instance.
        val forwarded = Bundle(extraInfo)
        forwarded.remove(KEY_REQUIRES_VISIBLE_MEDIA_VIEW)
        return forwarded
    }

    // MARK: - Binder selection & wiring

    internal fun selectBinder(size: CloudXAdViewSize, extraInfo: Bundle?): CloudXNativeAdViewBinder {
        // The flag is consulted only for the standard size. Every other size uses the mrec binder
        // whatever the flag says, and a null or absent flag counts as false.
        return when (size) {
            CloudXAdViewSize.standard -> {
                if (extraInfo?.getBoolean(KEY_REQUIRES_VISIBLE_MEDIA_VIEW, false) == true)
                    NativeInAdViewBinders.compactVisibleMedia()
                else
                    NativeInAdViewBinders.compact()
            }
            else -> NativeInAdViewBinders.mrec()
        }
    }

    internal fun buildClickableViews(view: CloudXNativeAdView): List<View> {
        // Slots missing from the chosen binder's layout are dropped. The advertiser and options
        // views are never registered as clickable.
        return listOfNotNull(view.titleView, view.bodyView, view.callToActionView, view.iconView, view.mediaContentViewGroup)
    }

    private fun buildNativeParams(listener: CloudXNativeAdAdapterListener): CloudXNativeAdAdapterParams {
        // Copying the server extras leaves adViewParams untouched. The native-banner marker is
        // added only for the standard size.
        val forcedExtras = Bundle(adViewParams.serverExtras)
        if (adViewParams.adViewSize == CloudXAdViewSize.standard) forcedExtras.putBoolean(KEY_IS_NATIVE_BANNER, true)
        // Map addition lets these three entries replace any localExtras entries that use the same
        // keys, so the native adapter always sees the container's target width and height.
        val local = adViewParams.localExtras + mapOf(
            KEY_IS_NATIVE_IN_AD_VIEW to true,
            KEY_CONTAINER_TARGET_WIDTH to adViewParams.adViewSize.w,
            KEY_CONTAINER_TARGET_HEIGHT to adViewParams.adViewSize.h
        )
        return AdapterParamsFactory.createNativeParams(
            context = adViewParams.context,
            adUnitId = adViewParams.adUnitId,
            adm = adViewParams.adm,
            serverExtras = forcedExtras,
            localExtras = local,
            listener = listener,
            component = "NativeInBannerBridge"
        )
    }

    internal fun populateAssets(view: CloudXNativeAdView, ad: CloudXNativeAd) {
        // Each text slot is optional, and a missing slot is skipped without error.
        view.titleView?.text = ad.title
        view.bodyView?.text = ad.body
        view.advertiserView?.text = ad.advertiser
        // The call-to-action label is only set when the slot is a TextView (or subclass such as Button).
        (view.callToActionView as? TextView)?.text = ad.callToAction
        // Both null and blank text hide the button. For example, "  " gives GONE.
        view.callToActionView?.visibility = if (ad.callToAction.isNullOrBlank()) View.GONE else View.VISIBLE
        // If bind returns false, the icon slot is hidden rather than left showing an empty view.
        if (!NativeImageAssetBinder.bind(view.iconView, ad.icon)) {
            view.iconView?.visibility = View.GONE
        }
        // Install the live media view into `mediaContentViewGroup`; without a media view the slot is cleared and hidden.
        ad.mediaView?.let { mv ->
            view.mediaContentViewGroup?.let { media -> media.removeAllViews(); mv.parent?.let { if (it is ViewGroup) it.removeView(mv) }; media.addView(mv) }
        } ?: view.mediaContentViewGroup?.let { media -> media.removeAllViews(); media.visibility = View.GONE }
        // Route the options (ad choices) view into the optionsContentViewGroup slot when present.
        ad.optionsView?.let { adChoices ->
            view.optionsContentViewGroup?.let { optionsSlot ->
                (adChoices.parent as? ViewGroup)?.removeView(adChoices)
                // The options view is first detached from any previous parent and the slot is
                // cleared, since Android refuses to add a view that already has a parent.
                optionsSlot.removeAllViews()
                optionsSlot.addView(adChoices)
            }
        }
        // The view keeps a reference to the ad it is now showing.
        view.renderedNativeAd = ad
    }

    private fun isVideoNative(nativeAd: CloudXNativeAd): Boolean {
        // Either source is enough: the ad's own flag, or a video asset found by parsing the bid
        // markup.
        return nativeAd.isVideoContent || NativeAdmParser.hasVideoAsset(adViewParams.adm)
    }

    companion object {
        /**
         * The first three keys are added to the native adapter's local extras, and
         * is_native_banner is added to its server extras.
         */
        const val KEY_IS_NATIVE_IN_AD_VIEW = "cloudx_is_native_in_ad_view"
        const val KEY_CONTAINER_TARGET_WIDTH = "cloudx_container_target_width"
        const val KEY_CONTAINER_TARGET_HEIGHT = "cloudx_container_target_height"
        const val KEY_IS_NATIVE_BANNER = "is_native_banner"
        /** Banner-internal routing flag carried in extraInfo; selects the visible-media-view binder for the standard size. Stripped before being passed to [CloudXAdViewAdapterListener] — see [forwardExtraInfo]. */
        const val KEY_REQUIRES_VISIBLE_MEDIA_VIEW = "cloudx_requires_visible_media_view"
        /**
         * Used both as the log message and as the error text when a video creative arrives for the
         * standard size.
         */
        private const val VIDEO_IN_STANDARD_SLOT_MESSAGE = "Video native creative not supported in 320x50 slot"
    }
}
