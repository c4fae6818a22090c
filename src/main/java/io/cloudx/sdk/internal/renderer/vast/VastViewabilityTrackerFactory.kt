package io.cloudx.sdk.internal.renderer.vast

import android.view.View
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker
import kotlinx.coroutines.CoroutineScope

/**
 * [ViewabilityTracker] factory for the VAST path: creates a tracker for the
 * given [View] within the supplied scope via [createViewabilityTracker].
 */
internal class VastViewabilityTrackerFactory(private val view: View) : (CoroutineScope) -> ViewabilityTracker {
    /**
     * Each call builds a new tracker bound to the given scope, so cancelling that scope ends
     * tracking while the view stays shared across calls.
     */
    override fun invoke(scope: CoroutineScope): ViewabilityTracker =
        view.createViewabilityTracker(scope)
}
