/*
 * Hosts a VAST presentation taken from a shared fullscreen slot. onCreate moves the ad's WebView
 * into a black, safe-area-padded frame and stacks the tap surfaces and then the controls over it,
 * in that z-order. render applies each state the presentation emits and keeps the latest one in
 * currentState for the back key and the tap handlers. The listener gets onControlsReady once and
 * onVisible on the first resume; later resumes and every pause go to the video. onDestroy stops
 * collection, detaches the WebView and reports the teardown to the slot.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.FULLSCREEN_DEFAULT_ORIENTATION
import io.cloudx.sdk.internal.renderer.FullscreenPresentationSlot
import io.cloudx.sdk.internal.renderer.padForSafeArea
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Fullscreen container of a VAST video ad.
 *
 * Shows the presentation's [VastWebView] (video, then end cards) with the overlay controls: close,
 * countdown, skip, the optional CTA and two tap surfaces (video and end card). The controls follow
 * [VastPresentation.uiState]; every user action is reported to [VastPresentation.listener], which
 * decides what happens. Back acts as close once the close control is shown, else as skip once skip
 * is offered, and is ignored before that.
 *
 * The WebView belongs to the ad: it is detached, never destroyed, here.
 */
internal class VastAdActivity : Activity() {

    private val logger = CXLogger.forComponent("VastAdActivity")

    private var presentationId = 0L
    private var presentation: VastPresentation? = null
    private var container: FrameLayout? = null
    private var controls: VastOverlayControls? = null
    private var scope: CoroutineScope? = null
    private var visibleReported = false
    private var currentState = VastContainerUiState()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The id is taken before the payload check, so even an activity that finishes at once
        // passes it back through onActivityDestroyed.
        presentationId = slot.onActivityCreated(this)
        val current = slot.currentPayload
        if (current == null) {
            logger.w("No VAST presentation to show; finishing")
            finish()
            return
        }
        presentation = current
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Orientation is matched case-insensitively; null or any other value falls back to the
        // shared fullscreen default.
        requestedOrientation = when (current.orientation?.lowercase()) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> FULLSCREEN_DEFAULT_ORIENTATION
        }

        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            padForSafeArea()
        }
        // A view that has a parent cannot be added to another one, so the WebView is taken off any
        // former parent before it goes into root.
        val webView = current.webView
        (webView.parent as? ViewGroup)?.removeView(webView)
        root.addView(webView, FrameLayout.LayoutParams(MATCH, MATCH))
        webView.visibility = View.VISIBLE

        val listener = current.listener
        val density = resources.displayMetrics.density
        fun dp(value: Int) = (value * density).toInt()

        // Both tap catchers cover the whole frame above the WebView. render hides each one while
        // its flag is off, and each click also rechecks currentState, so a tap is ignored when the
        // flag is off.
        val videoTapCatcher = View(this).apply {
            setOnClickListener { if (currentState.linearClickable) listener.onVideoClick() }
        }
        root.addView(videoTapCatcher, FrameLayout.LayoutParams(MATCH, MATCH))
        // Because it is added after the video catcher, the end card catcher lies above it when
        // both are visible.
        val endCardTapCatcher = View(this).apply {
            setOnClickListener { if (currentState.endCardClickable) listener.onEndCardClick() }
        }
        root.addView(endCardTapCatcher, FrameLayout.LayoutParams(MATCH, MATCH))

        val countdown = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 14f
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(CONTROL_BACKGROUND)
            }
        }
        // Countdown and close share the top-end corner; render never shows both, because the
        // countdown hides once close is visible.
        root.addView(countdown, FrameLayout.LayoutParams(dp(CONTROL_SIZE_DP), dp(CONTROL_SIZE_DP), Gravity.TOP or Gravity.END).margins(dp(MARGIN_DP)))

        val close = ImageButton(this).apply {
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            setBackgroundColor(Color.TRANSPARENT)
            contentDescription = "Close"
            setOnClickListener { listener.onClose() }
        }
        root.addView(close, FrameLayout.LayoutParams(dp(CONTROL_SIZE_DP), dp(CONTROL_SIZE_DP), Gravity.TOP or Gravity.END).margins(dp(MARGIN_DP)))

        val skip = TextView(this).apply {
            text = SKIP_TEXT
            setTextColor(Color.WHITE)
            textSize = 16f
            setPadding(dp(16), dp(8), dp(16), dp(8))
            setBackgroundColor(CONTROL_BACKGROUND)
            setOnClickListener { listener.onSkip() }
        }
        root.addView(skip, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM or Gravity.END).margins(dp(MARGIN_DP)))

        // The CTA button exists only when the presentation has ctaText; otherwise overlay.cta
        // stays null and render skips it.
        val cta = current.ctaText?.let { text ->
            Button(this).apply {
                this.text = text
                isAllCaps = false
                setOnClickListener { listener.onCtaClick() }
            }.also { root.addView(it, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM or Gravity.START).margins(dp(MARGIN_DP))) }
        }

        val overlay = VastOverlayControls(close, countdown, skip, cta, videoTapCatcher, endCardTapCatcher)
        controls = overlay
        container = root
        setContentView(root)
        // The first render runs before onControlsReady, so the listener receives views already set
        // to the current state.
        render(current.uiState.value)
        listener.onControlsReady(overlay)

        // Later states are rendered by this scope's collector; cancelling the scope in onDestroy
        // stops it before the views are dropped.
        scope = ThreadUtils.createMainScope("VastAdActivity").also { activityScope ->
            activityScope.launch { current.uiState.collect { render(it) } }
        }
    }

    override fun onResume() {
        super.onResume()
        val current = presentation ?: return
        // The first resume reports visibility instead of resuming the video; each later resume
        // restarts the playback that onPause paused.
        if (!visibleReported) {
            visibleReported = true
            current.listener.onVisible()
        } else {
            current.webView.resumeVideo()
        }
    }

    override fun onPause() {
        presentation?.webView?.pauseVideo()
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val listener = presentation?.listener ?: return
        when {
            // Close wins over skip: with escapeHatch and skipEnabled both true, back closes. With
            // none of the three flags set, the key does nothing and the activity stays.
            currentState.closeVisible || currentState.escapeHatch -> listener.onClose()
            currentState.skipEnabled -> listener.onSkip()
        }
    }

    override fun onDestroy() {
        // The scope is cancelled first, so no late state reaches views that are being released.
        scope?.cancel()
        scope = null
        val current = presentation
        // The WebView is removed from the frame, so this activity's view tree no longer holds it.
        current?.let { container?.removeView(it.webView) }
        // isFinishing and the id from onCreate go to the slot, which decides the teardown kind;
        // only an ABNORMAL result is counted in telemetry.
        val teardown = slot.onActivityDestroyed(this, presentationId, isFinishing)
        if (teardown == FullscreenPresentationSlot.Teardown.ABNORMAL) {
            current?.rendererTelemetry?.track(ABNORMAL_CLOSE_METRIC)
        }
        presentation = null
        controls = null
        super.onDestroy()
    }

    private fun render(state: VastContainerUiState) {
        // The state is stored before the controls check, so back and tap handlers see it even when
        // no controls exist.
        currentState = state
        val overlay = controls ?: return
        val countdownSeconds = state.countdownSeconds
        (overlay.countdown as TextView).text = countdownSeconds?.toString().orEmpty()
        // Example: countdownSeconds 3 with closeVisible and escapeHatch false shows "3". Once
        // either flag turns true, the countdown and skip are hidden and close is shown, whatever
        // skipEnabled says.
        overlay.countdown.visibility = if (countdownSeconds != null && !state.closeVisible && !state.escapeHatch) View.VISIBLE else View.GONE
        val closeVisible = state.closeVisible || state.escapeHatch
        overlay.close.visibility = if (closeVisible) View.VISIBLE else View.GONE
        overlay.skip.visibility = if (state.skipEnabled && !state.closeVisible && !state.escapeHatch) View.VISIBLE else View.GONE
        overlay.cta?.visibility = if (state.ctaVisible) View.VISIBLE else View.GONE
        // A hidden tap catcher takes no touches, so taps reach the views beneath it.
        overlay.videoTapCatcher.visibility = if (state.linearClickable) View.VISIBLE else View.GONE
        overlay.endCardTapCatcher.visibility = if (state.endCardClickable) View.VISIBLE else View.GONE
    }

    private fun FrameLayout.LayoutParams.margins(px: Int): FrameLayout.LayoutParams = apply {
        setMargins(px, px, px, px)
    }

    companion object {
        private const val MATCH = FrameLayout.LayoutParams.MATCH_PARENT
        private const val WRAP = FrameLayout.LayoutParams.WRAP_CONTENT
        private const val CONTROL_SIZE_DP = 40
        private const val MARGIN_DP = 12
        private const val SKIP_TEXT = "Skip"
        private const val ABNORMAL_CLOSE_METRIC = "renderer_fullscreen_abnormal_close"
        private val CONTROL_BACKGROUND = Color.argb(0x99, 0, 0, 0)

        /**
         * One slot is shared by every instance; onCreate reads the presentation to show from its
         * currentPayload.
         */
        private val slot = FullscreenPresentationSlot<VastPresentation>(VastAdActivity::class.java)

        /** Presents [presentation] and suspends until it is dismissed. */
        suspend fun show(context: Context, presentation: VastPresentation) {
            slot.show(context, presentation)
        }

        /** Dismisses the current presentation; false when none is on screen. */
        fun dismissCurrent(): Boolean = slot.dismissCurrent()
    }
}
