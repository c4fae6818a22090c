package io.cloudx.sdk.internal.renderer.mraid

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks the conditions for emitting `ready` to an MRAID creative: the renderer must be prepared
 * and the initial position must have been sent. [canFire] is true only until
 * [markCreativeReadySent] is called, so `ready` is sent once until [reset].
 *
 * [creativeReadySent] exposes whether `ready` has been sent.
 */
internal class CreativeReadyGate {
    private var rendererPrepared = false
    private val _creativeReadySent = MutableStateFlow(false)
    val creativeReadySent: StateFlow<Boolean> = _creativeReadySent.asStateFlow()

    fun markRendererPrepared() {
        rendererPrepared = true
    }

    /**
     * All three must hold; once ready is marked sent this stays false until reset, whatever the
     * other inputs are.
     */
    fun canFire(hasSentInitialPosition: Boolean): Boolean =
        rendererPrepared && hasSentInitialPosition && !_creativeReadySent.value

    fun markCreativeReadySent() {
        _creativeReadySent.value = true
    }

    /**
     * Clears the prepared flag as well, so after reset both preparation and the initial position
     * are needed again before ready can fire.
     */
    fun reset() {
        rendererPrepared = false
        _creativeReadySent.value = false
    }
}
