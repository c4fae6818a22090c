package io.cloudx.sdk.internal.common

import android.view.View
import io.cloudx.sdk.CloudXDestroyable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Tracks how visible an ad view is on screen at runtime:
 *
 * - [isViewable]: whether the view currently counts as viewable.
 * - [qualifiedImpression]: emits when a qualified impression occurs.
 * - [exposure]: the current exposure, with the visible rectangle in the view's own (unrotated)
 *   coordinates.
 */
internal interface ViewabilityTracker : CloudXDestroyable {
    val isViewable: StateFlow<Boolean>
    val qualifiedImpression: SharedFlow<Unit>
    /**
     * StateFlow, so new collectors get the latest snapshot at once.
     */
    val exposure: StateFlow<ViewExposure>
}

/**
 * Each call creates a separate tracker for this view; the caller owns it and must destroy it,
 * since it is CloudXDestroyable.
 */
internal fun View.createViewabilityTracker(
    scope: CoroutineScope,
): ViewabilityTracker = ViewabilityTrackerImpl(this, scope)
