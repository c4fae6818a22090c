package io.cloudx.sdk.internal.renderer

import android.view.MotionEvent
import android.view.View

/**
 * Replaces any touch listener already set on this view.
 */
internal fun View.installRendererTouchTracking(tracker: RendererTouchTracker) {
    setOnTouchListener { _, event ->
        tracker.recordTouch()
        // Records every action, including down and up, before deciding whether to consume it.
        shouldConsumeRendererTouchAction(event.action)
    }
}

// Only move events are consumed; all other actions reach the view.
internal fun shouldConsumeRendererTouchAction(action: Int): Boolean =
    action == MotionEvent.ACTION_MOVE
