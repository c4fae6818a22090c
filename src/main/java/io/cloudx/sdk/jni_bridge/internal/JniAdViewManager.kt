package io.cloudx.sdk.jni_bridge.internal

import android.app.Activity
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.jni_bridge.AdViewPosition
import io.cloudx.sdk.jni_bridge.AdViewVerticalPosition

/**
 * Keeps the banner or MREC views that the bridge creates, one per ad unit id, and places each one
 * over the activity's content at the requested screen anchor.
 *
 * Every method is called from the bridge's main-thread scope, so the map needs no locking. A view
 * is created hidden; [show] and [hide] only toggle its visibility, and loading is left to [load]
 * and the auto-refresh calls.
 */
internal class JniAdViewManager(private val isMrec: Boolean) {

    private val logger = CXLogger.forComponent(if (isMrec) "JniMrecManager" else "JniBannerManager")

    /**
     * The ad type supplies the dp size used for layout and for the vertical edge shift.
     */
    private val adType: AdType.AdView = if (isMrec) AdType.AdView.MREC else AdType.AdView.Banner

    /**
     * At most one view per ad unit id; createAdView refuses a second one until destroy removes the
     * first.
     */
    private val adViews = mutableMapOf<String, CloudXAdView>()

    fun createHorizontalAdView(
        activity: Activity,
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener,
    ) {
        val gravity = AdViewPosition.fromString(position).toGravity()
        // Null when a view already exists for this id; the existing view is then neither moved nor
        // placed again.
        val adView = createAdView(activity, adUnitId, listener, revenueListener) ?: return
        addToActivity(activity, adView, gravity)
    }

    /**
     * The view keeps its horizontal size and is turned a quarter turn, so it runs along the left
     * or right edge of the screen, centered vertically.
     */
    fun createVerticalAdView(
        activity: Activity,
        adUnitId: String,
        verticalPosition: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener,
    ) {
        val side = AdViewVerticalPosition.fromString(verticalPosition)
        val adView = createAdView(activity, adUnitId, listener, revenueListener) ?: return
        // Gravity fixes only the side; the layout still uses the unrotated width and height.
        val gravity = Gravity.CENTER_VERTICAL or when (side) {
            AdViewVerticalPosition.Left -> Gravity.LEFT
            AdViewVerticalPosition.Right -> Gravity.RIGHT
        }
        addToActivity(activity, adView, gravity)

        // Rotation turns the view around its center, so it is shifted by half the difference
        // between width and height to bring the turned view against the screen edge.
        val widthPx = activity.dpToPx(adType.size.w)
        val heightPx = activity.dpToPx(adType.size.h)
        // Example: a view 640 px wide and 100 px high is shifted by (640 - 100) / 2 = 270 px.
        val edgeShift = (widthPx - heightPx) / 2f
        when (side) {
            AdViewVerticalPosition.Left -> {
                // Android rotation is clockwise, so 270 degrees is a quarter turn
                // counterclockwise; a negative shift moves the view left, onto the left edge.
                adView.rotation = 270f
                adView.translationX = -edgeShift
            }

            AdViewVerticalPosition.Right -> {
                // A quarter turn clockwise; a positive shift moves the view right, onto the right
                // edge.
                adView.rotation = 90f
                adView.translationX = edgeShift
            }
        }
    }

    fun show(adUnitId: String) {
        val adView = adViewFor("show", adUnitId) ?: return
        adView.visibility = View.VISIBLE
    }

    fun hide(adUnitId: String) {
        val adView = adViewFor("hide", adUnitId) ?: return
        // GONE rather than INVISIBLE, so the hidden view takes no layout space.
        adView.visibility = View.GONE
    }

    fun load(adUnitId: String) {
        adViewFor("load", adUnitId)?.load()
    }

    fun startAutoRefresh(adUnitId: String) {
        adViewFor("startAutoRefresh", adUnitId)?.startAutoRefresh()
    }

    fun stopAutoRefresh(adUnitId: String) {
        adViewFor("stopAutoRefresh", adUnitId)?.stopAutoRefresh()
    }

    /**
     * A null placement clears it; the ad view keeps placements as strings, where empty means none.
     */
    fun setPlacement(adUnitId: String, placement: String?) {
        adViewFor("setPlacement", adUnitId)?.setPlacement(placement.orEmpty())
    }

    fun setCustomData(adUnitId: String, customData: String?) {
        adViewFor("setCustomData", adUnitId)?.setCustomData(customData)
    }

    /**
     * A null value removes the key from the ad view's extra parameters.
     */
    fun setExtraParameter(adUnitId: String, key: String, value: Any?) {
        adViewFor("setExtraParameter", adUnitId)?.setExtraParameter(key, value)
    }

    /**
     * Removes the view from the screen and destroys it; the ad unit id can then be created again.
     */
    fun destroy(adUnitId: String) {
        // The id is removed from the map first; a second destroy for the same id only logs.
        val adView = adViews.remove(adUnitId)
        if (adView == null) {
            logger.w("destroy called but no ad view exists for adUnitId: $adUnitId")
            return
        }
        (adView.parent as? ViewGroup)?.removeView(adView)
        adView.destroy()
    }

    private fun createAdView(
        activity: Activity,
        adUnitId: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener,
    ): CloudXAdView? {
        // Checked before anything is built, so a duplicate call creates no view and leaves the
        // existing one as it is.
        if (adViews.containsKey(adUnitId)) {
            logger.w("An ad view already exists for adUnitId: $adUnitId; destroy it before creating another")
            return null
        }

        val adView = if (isMrec) {
            CloudX.createMrec(activity, adUnitId)
        } else {
            CloudX.createBanner(activity, adUnitId)
        }
        adView.listener = listener
        adView.revenueListener = revenueListener
        // Hidden until show() is called, even after an ad has loaded.
        adView.visibility = View.GONE

        // Registered before it is placed, so a view left off screen (no content view) can still be
        // found and destroyed by id.
        adViews[adUnitId] = adView
        return adView
    }

    private fun addToActivity(activity: Activity, adView: CloudXAdView, gravity: Int) {
        // Width and height come from the ad type in dp and are converted to px; vertical views get
        // the same unrotated size.
        val layoutParams = FrameLayout.LayoutParams(
            activity.dpToPx(adType.size.w),
            activity.dpToPx(adType.size.h),
            gravity,
        )
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        if (content == null) {
            logger.e("Activity has no content view; the ad view is kept but not placed on screen")
            return
        }
        content.addView(adView, layoutParams)
    }

    /**
     * Every per-id call goes through here, so an unknown id is logged with the calling method's
     * name and then ignored.
     */
    private fun adViewFor(methodName: String, adUnitId: String): CloudXAdView? {
        val adView = adViews[adUnitId]
        if (adView == null) {
            logger.w("$methodName called but no ad view exists for adUnitId: $adUnitId")
        }
        return adView
    }

    private fun AdViewPosition.toGravity(): Int = when (this) {
        AdViewPosition.TopLeft -> Gravity.TOP or Gravity.LEFT
        AdViewPosition.TopCenter -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
        AdViewPosition.TopRight -> Gravity.TOP or Gravity.RIGHT
        AdViewPosition.CenterLeft -> Gravity.CENTER_VERTICAL or Gravity.LEFT
        AdViewPosition.Centered -> Gravity.CENTER
        AdViewPosition.CenterRight -> Gravity.CENTER_VERTICAL or Gravity.RIGHT
        AdViewPosition.BottomLeft -> Gravity.BOTTOM or Gravity.LEFT
        AdViewPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        AdViewPosition.BottomRight -> Gravity.BOTTOM or Gravity.RIGHT
    }

    /**
     * Truncates toward zero: 50 dp at density 2.625 is 131.25 px, which gives 131.
     */
    private fun Activity.dpToPx(dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
}
