package io.cloudx.sdk.internal.renderer

import android.view.View

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

// Fullscreen presenter-Activity constants and safe-area inset handling.

/** Default orientation for the fullscreen Activities (SCREEN_ORIENTATION_USER). */
internal const val FULLSCREEN_DEFAULT_ORIENTATION = 2

/**
 * Pads [this] view by the system-bar/display-cutout insets so its content is not under the
 * system bars (edge-to-edge).
 */
internal fun View.padForSafeArea() {
    // The listener runs on every inset change, such as a rotation or a bar showing, so the padding
    // keeps up.
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        val safeArea = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )
        view.setPadding(safeArea.left, safeArea.top, safeArea.right, safeArea.bottom)
        // Returning CONSUMED stops these insets reaching child views, so they are not padded a
        // second time.
        WindowInsetsCompat.CONSUMED
    }
    // Asks for an inset pass now, since a view already attached would otherwise keep stale padding
    // until the next change.
    ViewCompat.requestApplyInsets(this)
}
