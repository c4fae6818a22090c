package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXNativeAdViewBinder
import io.cloudx.sdk.R

/**
 * The bundled native in-banner view binders: ready-made [CloudXNativeAdViewBinder]s backed by the prewired
 * `cloudx_native_in_banner_*` layouts.
 */
internal object NativeInAdViewBinders {

    /** The bundled compact layout, with no body text. Title, CTA, icon, media, options. */
    fun compact(): CloudXNativeAdViewBinder =
        CloudXNativeAdViewBinder.Builder(R.layout.cloudx_native_in_banner_compact)
            .setTitleTextViewId(R.id.cloudx_nib_title)
            .setCallToActionButtonId(R.id.cloudx_nib_cta)
            .setIconImageViewId(R.id.cloudx_nib_icon)
            .setMediaContentViewGroupId(R.id.cloudx_nib_media)
            .setOptionsContentViewGroupId(R.id.cloudx_nib_options)
            .build()

    /**
     * The bundled compact layout variant with a visible media view. Title, CTA, icon, media, options.
     */
    fun compactVisibleMedia(): CloudXNativeAdViewBinder =
        CloudXNativeAdViewBinder.Builder(R.layout.cloudx_native_in_banner_compact_visible_media)
            .setTitleTextViewId(R.id.cloudx_nib_title)
            .setCallToActionButtonId(R.id.cloudx_nib_cta)
            .setIconImageViewId(R.id.cloudx_nib_icon)
            .setMediaContentViewGroupId(R.id.cloudx_nib_media)
            .setOptionsContentViewGroupId(R.id.cloudx_nib_options)
            .build()

    /** The bundled MREC layout, the only one of these with a body text view. */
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
