/*
 * Supplies ready-made view binders for two native-in-banner layouts. Each call builds a new binder
 * that maps the same shared view ids to the title, call-to-action, icon, media and options slots.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXNativeAdViewBinder
import io.cloudx.sdk.R

/** Pre-built [CloudXNativeAdViewBinder] factories for the `cloudx_native_in_banner_*` layouts. */
internal object NativeInBannerBinders {

    /**
     * Binds no body text view, unlike mrec; every other id matches mrec.
     */
    fun compact(): CloudXNativeAdViewBinder =
        CloudXNativeAdViewBinder.Builder(R.layout.cloudx_native_in_banner_compact)
            .setTitleTextViewId(R.id.cloudx_nib_title)
            .setCallToActionButtonId(R.id.cloudx_nib_cta)
            .setIconImageViewId(R.id.cloudx_nib_icon)
            .setMediaContentViewGroupId(R.id.cloudx_nib_media)
            .setOptionsContentViewGroupId(R.id.cloudx_nib_options)
            .build()

    /**
     * Uses the same ids as compact plus cloudx_nib_body, so the mrec layout must contain a view
     * with that id.
     */
    fun mrec(): CloudXNativeAdViewBinder =
        CloudXNativeAdViewBinder.Builder(R.layout.cloudx_native_in_banner_mrec)
            .setTitleTextViewId(R.id.cloudx_nib_title)
            .setBodyTextViewId(R.id.cloudx_nib_body)
            .setCallToActionButtonId(R.id.cloudx_nib_cta)
            .setIconImageViewId(R.id.cloudx_nib_icon)
            .setMediaContentViewGroupId(R.id.cloudx_nib_media)
            .setOptionsContentViewGroupId(R.id.cloudx_nib_options)
            .build()
}
