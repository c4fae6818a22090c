/*
 * Provides the abstract base for inline ad views: a FrameLayout that subclasses complete with
 * loading, placement, custom data, auto-refresh control and extra parameters, and that can be
 * destroyed through CloudXDestroyable. Callers must assign a non-null view listener, while the
 * revenue listener is optional. Touch input passes through this class, which reports it to a
 * touch-detection utility before normal dispatch.
 */
package io.cloudx.sdk

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

import com.safedk.android.analytics.brandsafety.DetectTouchUtils

abstract class CloudXAdView(context: Context) :
    FrameLayout(context),
    CloudXDestroyable {

    abstract var listener: CloudXAdViewListener

    abstract var revenueListener: CloudXAdRevenueListener?

    abstract fun load()

    abstract fun setPlacement(placement: String)

    abstract fun setCustomData(customData: String?)

    abstract fun startAutoRefresh()
    abstract fun stopAutoRefresh()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val isInEditMode: Boolean = false
        if (isInEditMode) {
            // do not call super.onMeasure()
            setMeasuredDimension(0, 0)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun dispatchTouchEvent(me: MotionEvent?): Boolean {
        // Every touch event is reported first, tagged with this package name; the view's handling
        // and its return value are still FrameLayout's own.
        DetectTouchUtils.viewOnTouch("io.cloudx.sdk", this, me)
        return super.dispatchTouchEvent(me)
    }

    /**
     * Set the extra parameter
     */
    abstract fun setExtraParameter(key: String, value: Any?)
}
