package io.cloudx.sdk.internal.renderer.mraid

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageButton
import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.FULLSCREEN_DEFAULT_ORIENTATION
import io.cloudx.sdk.internal.renderer.FullscreenPresentationSlot
import io.cloudx.sdk.internal.renderer.LoadingOverlay
import io.cloudx.sdk.internal.renderer.padForSafeArea
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Fullscreen container of an MRAID creative.
 *
 * Shows the presentation's [MraidWebView] edge to edge under a loading overlay that lifts once the
 * creative is ready ([markCreativeReady]), and a close button that appears after the
 * presentation's close delay, or, for a rewarded ad, once [markCloseAllowed] is called. Back and
 * the close button dismiss the presentation the same way; back is ignored while the close button
 * is still hidden.
 *
 * The WebView belongs to the ad, not to this Activity: it is detached, never destroyed, here.
 */
internal class MraidAdActivity : Activity() {

    private val logger = CXLogger.forComponent("MraidAdActivity")
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Returned by the slot on creation and handed back on destroy, tying this Activity to the
     * presentation it was created for.
     */
    private var presentationId = 0L
    private var presentation: MraidPresentation? = null
    private var container: FrameLayout? = null
    private var loadingOverlay: LoadingOverlay? = null
    private var closeButton: ImageButton? = null
    /**
     * These two flags keep onVisible and the start of the close delay to once per Activity, not
     * once per resume.
     */
    private var visibleReported = false
    private var closeDelayStarted = false

    private val showCloseButton = Runnable { revealCloseButton() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Activity registers with the slot before the payload check, so one that finishes at
        // once is still reported back in onDestroy.
        presentationId = slot.onActivityCreated(this)
        val current = slot.currentPayload
        if (current == null) {
            // Recreated after the presentation ended (for example after process death).
            logger.w("No MRAID presentation to show; finishing")
            finish()
            return
        }
        presentation = current
        // A static, weak handle lets the companion's mark and orientation calls reach this
        // container without keeping a destroyed Activity alive.
        currentActivity = WeakReference(this)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // This applies an orientation the creative requested before this Activity existed; with no
        // request, it gives the fullscreen default.
        requestedOrientation = requestedOrientationFor(orientationProperties)

        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            padForSafeArea()
        }
        val webView = current.webView
        (webView.parent as? ViewGroup)?.removeView(webView)
        root.addView(webView, FrameLayout.LayoutParams(MATCH, MATCH))
        webView.visibility = android.view.View.VISIBLE

        val overlay = LoadingOverlay(this)
        root.addView(overlay, FrameLayout.LayoutParams(MATCH, MATCH))
        loadingOverlay = overlay

        val density = resources.displayMetrics.density
        val sizePx = (CLOSE_BUTTON_SIZE_DP * density).toInt()
        val button = ImageButton(this).apply {
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            setBackgroundColor(Color.TRANSPARENT)
            contentDescription = "Close"
            visibility = android.view.View.GONE
            setOnClickListener { dismissCurrent() }
        }
        root.addView(button, FrameLayout.LayoutParams(sizePx, sizePx, Gravity.TOP or Gravity.END))
        closeButton = button
        // The close button sits over the creative, so it is declared to OM as a friendly
        // obstruction rather than counted as covering the ad.
        webView.addOmidFriendlyObstruction(button)

        container = root
        setContentView(root)

        // Ready or close-allowed may have been signalled before this Activity was created, or
        // before a recreation. The static flags replay them here.
        if (creativeReady.value) hideLoadingOverlay()
        if (closeAllowed.value) revealCloseButton()
    }

    override fun onResume() {
        super.onResume()
        val current = presentation ?: return
        foreground.value = true
        if (!visibleReported) {
            visibleReported = true
            current.onVisible()
        }
        // The close delay counts from the first time the creative is on screen.
        if (!current.isRewarded && !closeDelayStarted) {
            closeDelayStarted = true
            // A zero or negative delay shows the button at once.
            if (current.closeButtonDelay.isPositive()) {
                mainHandler.postDelayed(showCloseButton, current.closeButtonDelay.inWholeMilliseconds)
            } else {
                revealCloseButton()
            }
        }
    }

    override fun onPause() {
        foreground.value = false
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back works only once the close button is offered.
        if (closeButton?.visibility == android.view.View.VISIBLE) dismissCurrent()
    }

    override fun onDestroy() {
        // Dropping a pending reveal keeps the handler from holding this Activity until the delay
        // ends.
        mainHandler.removeCallbacks(showCloseButton)
        presentation?.let { current ->
            // The ad keeps its WebView; it is only taken out of this Activity's hierarchy.
            container?.removeView(current.webView)
            // The slot judges the teardown from isFinishing. Only an ABNORMAL verdict is counted.
            val teardown = slot.onActivityDestroyed(this, presentationId, isFinishing)
            if (teardown == FullscreenPresentationSlot.Teardown.ABNORMAL) {
                current.rendererTelemetry.track(ABNORMAL_CLOSE_METRIC)
            }
        } ?: slot.onActivityDestroyed(this, presentationId, isFinishing)
        // The static handle is cleared only if it still points here, since a newer container may
        // already have replaced it.
        if (currentActivity?.get() === this) {
            currentActivity = null
            foreground.value = false
        }
        presentation = null
        super.onDestroy()
    }

    private fun hideLoadingOverlay() {
        loadingOverlay?.let { overlay ->
            // Hidden, not removed: ready can arrive from the WebView's first layout, while the
            // root is still laying out its children.
            overlay.visibility = android.view.View.GONE
            loadingOverlay = null
        }
    }

    private fun revealCloseButton() {
        closeButton?.visibility = android.view.View.VISIBLE
    }

    companion object {
        private const val MATCH = FrameLayout.LayoutParams.MATCH_PARENT
        private const val CLOSE_BUTTON_SIZE_DP = 48
        private const val ABNORMAL_CLOSE_METRIC = "renderer_fullscreen_abnormal_close"

        /**
         * A single slot serves every MRAID presentation. The flags below are shared by all of
         * them, which is why show resets them on both sides.
         */
        private val slot = FullscreenPresentationSlot<MraidPresentation>(MraidAdActivity::class.java)

        private var currentActivity: WeakReference<MraidAdActivity>? = null

        private val creativeReady = MutableStateFlow(false)
        private val closeAllowed = MutableStateFlow(false)
        private val foreground = MutableStateFlow(false)

        /** Orientation requested by the creative through `setOrientationProperties`, or null. */
        private var orientationProperties: Pair<Boolean, String>? = null

        /** True while the presenting Activity is resumed. */
        val presentationForeground: StateFlow<Boolean> = foreground.asStateFlow()

        /**
         * Presents [presentation] and suspends until it is dismissed, by the close button, back,
         * [dismissCurrent] or the Activity going away.
         */
        suspend fun show(context: Context, presentation: MraidPresentation) {
            // Resetting before showing keeps a previous presentation's signals from carrying over.
            // The finally resets again, even on cancellation or failure.
            creativeReady.value = false
            closeAllowed.value = false
            orientationProperties = null
            try {
                slot.show(context, presentation)
            } finally {
                creativeReady.value = false
                closeAllowed.value = false
                orientationProperties = null
            }
        }

        /** Dismisses the current presentation; false when none is on screen. */
        fun dismissCurrent(): Boolean = slot.dismissCurrent()

        /** The creative sent `ready`: the loading overlay lifts. */
        fun markCreativeReady() {
            creativeReady.value = true
            currentActivity?.get()?.hideLoadingOverlay()
        }

        /** The rewarded time has elapsed: the close button appears. */
        fun markCloseAllowed() {
            closeAllowed.value = true
            currentActivity?.get()?.revealCloseButton()
        }

        /** Applies the creative's orientation request to the current and later containers. */
        fun setOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
            orientationProperties = allowOrientationChange to forceOrientation
            // With no container up, the request is only stored; onCreate applies it.
            currentActivity?.get()?.let { it.requestedOrientation = requestedOrientationFor(orientationProperties) }
        }

        /**
         * Example mappings: "portrait" follows the sensor within portrait. "none" with rotation
         * allowed gives the default, and "none" with rotation disallowed locks the current
         * orientation.
         */
        private fun requestedOrientationFor(properties: Pair<Boolean, String>?): Int {
            val (allowOrientationChange, forceOrientation) = properties ?: return FULLSCREEN_DEFAULT_ORIENTATION
            return when (forceOrientation) {
                "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else -> if (allowOrientationChange) FULLSCREEN_DEFAULT_ORIENTATION else ActivityInfo.SCREEN_ORIENTATION_LOCKED
            }
        }
    }
}
