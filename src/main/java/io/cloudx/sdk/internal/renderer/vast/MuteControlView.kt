/*
 * A round, translucent image button that toggles the inline player's mute. Every state change goes
 * through render, so the icon and the accessibility label always match isMuted; the owner pushes
 * its own state in through setMuted.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.ImageButton

/**
 * Mute toggle of the inline VAST player. A tap flips [isMuted] and reports the new state to
 * [onMutedChanged]; [setMuted] updates the icon without reporting.
 */
@SuppressLint("ViewConstructor")
internal class MuteControlView(
    context: Context,
    initiallyMuted: Boolean,
    private val onMutedChanged: (muted: Boolean) -> Unit,
) : ImageButton(context) {

    var isMuted: Boolean = initiallyMuted
        private set

    init {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.argb(0x99, 0, 0, 0))
        }
        scaleType = ScaleType.CENTER_INSIDE
        render()
        setOnClickListener {
            // The flag flips and the icon redraws before onMutedChanged runs, so the callback sees
            // the view already updated.
            isMuted = !isMuted
            render()
            onMutedChanged(isMuted)
        }
    }

    fun setMuted(muted: Boolean) {
        // An unchanged value returns early and skips the redraw.
        if (isMuted == muted) return
        isMuted = muted
        render()
    }

    private fun render() {
        setImageResource(
            if (isMuted) android.R.drawable.ic_lock_silent_mode else android.R.drawable.ic_lock_silent_mode_off,
        )
        contentDescription = if (isMuted) "Unmute" else "Mute"
    }
}
