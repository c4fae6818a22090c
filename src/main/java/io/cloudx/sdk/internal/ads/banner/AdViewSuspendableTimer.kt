/*
 * Pauses and resumes a banner refresh countdown. The countdown runs only while three conditions
 * hold: the container is visible or the visibility check is bypassed, auto-refresh is enabled, and
 * no inline video is active. Every input funnels into updateTimerState, which pauses or resumes
 * the wrapped SuspendableTimer. The inputs are container visibility collected from the StateFlow
 * on the main scope, the bypass flag, pause/resume and inline-video toggles. awaitTimeout resets
 * the countdown before suspending on it, and destroy cancels both the collecting scope and the
 * timer.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.internal.common.SuspendableTimer
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.properties.Delegates

internal class AdViewSuspendableTimer constructor(
        isBannerContainerVisible: StateFlow<Boolean>,
        autoRefreshEnabledFromApp: Boolean = true,
        private val suspendableTimer:SuspendableTimer = SuspendableTimer(),
        private val scope: CoroutineScope = ThreadUtils.createMainScope("AdViewSuspendableTimer")
) : CloudXDestroyable {

    var bypassVisibilityCheck by Delegates.observable(false) { _, _, _ ->
        updateTimerState()
    }

    var isAutoRefreshEnabled = autoRefreshEnabledFromApp
        private set

    private var isInlineVideoActive = false

    internal var isVisible: Boolean = false

    init {
        scope.launch {
            isBannerContainerVisible.collect {
                isVisible = it
                updateTimerState()
            }
        }
    }

    suspend fun awaitTimeout(timeoutMs: Long) {
        // The timer is reset first and the current gating is applied to it next, so a fresh
        // countdown starts paused or running as the present conditions require.
        suspendableTimer.reset(timeoutMs = timeoutMs, bypassVisibilityCheck = false)
        updateTimerState()
        suspendableTimer.awaitTimeout()
    }

    fun pause() {
        isAutoRefreshEnabled = false
        updateTimerState()
    }

    fun resume() {
        isAutoRefreshEnabled = true
        updateTimerState()
    }

    fun setInlineVideoActive(active: Boolean, resetTimeoutMs: Long? = null) {
        // An unchanged value returns early, so resetTimeoutMs is ignored unless video activity
        // actually flips.
        if (isInlineVideoActive == active) return

        isInlineVideoActive = active

        if (!active && resetTimeoutMs != null) {
            suspendableTimer.reset(timeoutMs = resetTimeoutMs, bypassVisibilityCheck = false)
        }

        updateTimerState()
    }

    override fun destroy() {
        scope.cancel()
        suspendableTimer.destroy()
    }

    private fun updateTimerState() {
        // For example, a hidden container with bypassVisibilityCheck true, auto-refresh on and no
        // video still runs the timer.
        val shouldRun = (isVisible || bypassVisibilityCheck)
                && isAutoRefreshEnabled
                && !isInlineVideoActive

        suspendableTimer.apply {
            if (shouldRun) resume() else pause()
        }

    }
}
