package io.cloudx.sdk

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.safedk.android.analytics.brandsafety.DetectTouchUtils

/**
 * View class that displays a native ad.
 *
 * @property mainView The main view containing the inflated layout
 * @property titleView The view displaying the ad title
 * @property bodyView The view displaying the ad body text
 * @property optionsContentViewGroup The view group for ad options
 * @property mediaContentViewGroup The view group for ad media content
 * @property callToActionView The view for the call-to-action button
 * @property advertiserView The view displaying the advertiser
 * @property starRatingContentViewGroup The view group for star rating
 * @property iconView The view displaying the ad icon
 */
class CloudXNativeAdView(
    context: Context,
    private val binder: CloudXNativeAdViewBinder,
) : FrameLayout(context) {

    /**
     * The main view containing the inflated layout.
     */
    var mainView: View? = null
        private set

    // Views that display various native ad components
    // These views are populated with ad content during rendering

    /**
     * The view displaying the ad title/headline.
     */
    var titleView: TextView? = null
        private set

    /**
     * The view displaying the ad body/description text.
     */
    var bodyView: TextView? = null
        private set

    /**
     * The view for the call-to-action button.
     */
    var callToActionView: View? = null
        private set

    /**
     * The view displaying the ad icon/logo.
     */
    var iconView: ImageView? = null
        private set

    /**
     * The view group for displaying the ad's media content.
     */
    var mediaContentViewGroup: ViewGroup? = null
        private set

    /**
     * The view group for ad options and additional information.
     */
    var optionsContentViewGroup: ViewGroup? = null
        private set

    /**
     * The view displaying the ad's advertiser information.
     */
    var advertiserView: TextView? = null
        private set

    /**
     * The view group for displaying the ad's star rating.
     */
    var starRatingContentViewGroup: ViewGroup? = null
        private set

    /**
     * Internal, so only this module sets it; prepareForReuse resets it to null.
     */
    internal var renderedNativeAd: CloudXNativeAd? = null

    init {
        // Passing this as the root with attachToRoot false gives the layout FrameLayout params,
        // and addView then attaches it exactly once.
        mainView = LayoutInflater.from(context).inflate(binder.layoutResourceId, this, false).also { addView(it) }
        // mainView was assigned on the previous line, so the non-null assertion cannot fail here.
        resolveViews(mainView!!)
    }

    /**
     * Clears all view's contents and resets renderedNativeAd.
     */
    fun prepareForReuse() {
        titleView?.text = null
        bodyView?.text = null
        advertiserView?.text = null
        iconView?.setImageDrawable(null)
        // A null CTA or one that is not a TextView is left unchanged; only TextView text is
        // cleared.
        callToActionView.let { ctaView ->
            if (ctaView is TextView) {
                ctaView.text = null
            }
        }
        // Removing these children keeps a reused view from still showing the previous ad's media,
        // options or rating.
        mediaContentViewGroup?.removeAllViews()
        optionsContentViewGroup?.removeAllViews()
        starRatingContentViewGroup?.removeAllViews()
        renderedNativeAd = null
    }

    /**
     * An id of 0, an id not found in the layout, or a view of the wrong type leaves that property
     * null rather than throwing.
     */
    private fun resolveViews(root: View) {
        binder.titleTextViewId.let { id -> resolveAs<TextView>(id, root)?.let { titleView = it } }
        binder.bodyTextViewId.let { id -> resolveAs<TextView>(id, root)?.let { bodyView = it } }
        binder.callToActionButtonId.let { id -> resolveAs<View>(id, root)?.let { callToActionView = it } }
        binder.iconImageViewId.let { id -> resolveAs<ImageView>(id, root)?.let { iconView = it } }
        binder.mediaContentViewGroupId.let { id -> resolveAs<ViewGroup>(id, root)?.let { mediaContentViewGroup = it } }
        binder.optionsContentViewGroupId.let { id -> resolveAs<ViewGroup>(id, root)?.let { optionsContentViewGroup = it } }
        binder.advertiserTextViewId.let { id -> resolveAs<TextView>(id, root)?.let { advertiserView = it } }
        binder.starRatingContentViewGroupId.let { id -> resolveAs<ViewGroup>(id, root)?.let { starRatingContentViewGroup = it } }
    }

    // Returns null for an unset id or a view of another type
    private inline fun <reified T : View> resolveAs(id: Int, root: View): T? =
        if (id == 0) null else root.findViewById<View>(id) as? T

    override fun dispatchTouchEvent(me: MotionEvent): Boolean {
        // Each touch is reported to the touch-detection hook under this package name first, and
        // the result comes only from super.
        DetectTouchUtils.viewOnTouch("io.cloudx.sdk", this, me)
        return super.dispatchTouchEvent(me)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (1 == 0) {
            setMeasuredDimension(0, 0)
            return
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
