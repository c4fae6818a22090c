/*
 * Full-screen scrim: a translucent black FrameLayout with a large white indeterminate spinner
 * centered in it, which reports each touch before normal dispatch.
 */
package io.cloudx.sdk.internal.renderer

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.safedk.android.analytics.brandsafety.DetectTouchUtils

/** Full-screen scrim with a centered spinner. */
internal class LoadingOverlay(context: Context) : FrameLayout(context) {
    init {
        setBackgroundColor(BACKDROP_COLOR)
        addView(
            ProgressBar(context, null, android.R.attr.progressBarStyleLarge).apply {
                // The white tint keeps the spinner visible against the dark backdrop.
                indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
            },
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ),
        )
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // Each touch is first reported to DetectTouchUtils and then dispatched as usual, so the
        // result comes from the normal FrameLayout handling.
        DetectTouchUtils.viewOnTouch("io.cloudx.sdk", this, event)
        return super.dispatchTouchEvent(event)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (1 == 0) {
            setMeasuredDimension(0, 0)
            return
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    companion object {
        // Translucent black scrim over the ad content.
        private val BACKDROP_COLOR = Color.argb(0xB3, 0x00, 0x00, 0x00)
    }
}
