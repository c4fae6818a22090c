/*
 * Remembers whether and when the renderer view was last touched, on the uptime clock, until reset
 * clears both.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.common.service.TimeProviderService

internal class RendererTouchTracker(
    private val timeProvider: TimeProviderService = TimeProviderService(),
) {
    private var touched = false
    private var lastTouchAtMs = 0L

    fun recordTouch() {
        recordTouch(nowMs = timeProvider.uptimeMillis())
    }

    fun recordTouch(nowMs: Long) {
        touched = true
        lastTouchAtMs = nowMs
    }

    fun wasTouched(): Boolean = touched

    fun lastTouchAtMs(): Long = lastTouchAtMs

    fun millisSinceLastTouch(): Long? {
        // A stored time of zero or less reads as no touch, so recordTouch(0) sets touched but
        // still yields null here.
        if (lastTouchAtMs <= 0L) return null
        return (timeProvider.uptimeMillis() - lastTouchAtMs).coerceAtLeast(0L)
    }

    fun reset() {
        touched = false
        lastTouchAtMs = 0L
    }
}
