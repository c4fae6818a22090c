package io.cloudx.sdk.internal.renderer

import android.content.Context
import android.content.Intent

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils
import com.safedk.android.utils.Logger

import java.lang.ref.WeakReference

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Single-presentation slot and presenter Activity lifecycle for one fullscreen renderer.
 *
 * Each [show] starts the presenter Activity and suspends until [dismiss] turns true, either through
 * [dismissCurrent]/[requestDismiss] or through a non-ignored [onActivityDestroyed]. [show]'s `finally`
 * then finishes the tracked presenter and clears the payload.
 *
 * The presenter reads the active ad via [currentPayload]. Hosts translate the non-IGNORED result of
 * [onActivityDestroyed] into their terminal events; IGNORED causes none.
 */
internal class FullscreenPresentationSlot<P>(
    activityClass: Class<out android.app.Activity>,
    private val startActivity: (Context) -> Unit = { context ->
        context.startContextActivity(Intent(context, activityClass).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    },
) {

    enum class Teardown { IGNORED, DISMISSED, ABNORMAL }

    // The presenter Activity currently on screen, if any.
    private var currentActivity: WeakReference<android.app.Activity>? = null

    private var payload: P? = null

    // Bumped when a presentation starts and when it ends, so callbacks from an older presenter can be told apart.
    var activePresentationId: Long = 0L
        private set

    // Turns true to resume the suspended [show].
    private val dismiss = MutableStateFlow(false)

    /** The payload of the active presentation, or null when idle. */
    val currentPayload: P?
        get() = payload

    /**
     * Opens the presenter for [payload] on the caller's [context], suspends until a dismiss is
     * requested, and returns once dismissed. The finally finishes the tracked presenter, if still
     * alive, and clears the payload.
     */
    suspend fun show(context: Context, payload: P) {
        // Payload and id are set before the Activity starts, so a presenter created at once sees
        // this presentation's payload and id.
        try {
            this.payload = payload
            // Reset first: a true value left from an earlier dismiss would end this wait at once.
            dismiss.value = false
            activePresentationId++
            startActivity(context)
            // The StateFlow is conflated, so a dismiss set before this line still resumes it.
            dismiss.first { it }   // suspend until in-content or system dismiss (conflated StateFlow)
        } finally {
            // A new id makes later callbacks from this presenter stale.
            activePresentationId++
            dismiss.value = false
            // Runs also when the caller's coroutine is cancelled, so a cancelled show never leaves
            // the presenter open.
            currentActivity?.get()?.finish()
            this.payload = null
        }
    }

    /**
     * Requests dismissal of the active presentation, if its presenter Activity is still alive.
     * Returns false when no presenter Activity is tracked.
     */
    fun dismissCurrent(): Boolean {
        // A cleared or collected reference means no presenter is showing, so nothing is signalled.
        if (currentActivity?.get() == null) return false
        dismiss.value = true
        return true
    }

    /** Requests dismissal without checking that a presenter Activity is alive. */
    fun requestDismiss() {
        dismiss.value = true
    }

    /** Records [activity] as the presenter; returns the current presentation id for later gating. */
    fun onActivityCreated(activity: android.app.Activity): Long {
        // Held weakly so a destroyed presenter is not kept alive by this slot.
        currentActivity = WeakReference(activity)
        return activePresentationId
    }

    /** True iff [presentationId] still names the open presentation — callers gate close emission on this. */
    fun isActivePresentation(presentationId: Long): Boolean = presentationId == activePresentationId

    /**
     * Classifies an Activity teardown and signals the suspended [show] so its `finally` cleans up.
     * Emitting dismiss again is idempotent. ABNORMAL means the presenter finished without a prior
     * dismiss request.
     */
    fun onActivityDestroyed(
        activity: android.app.Activity,
        presentationId: Long,
        isFinishing: Boolean,
    ): Teardown {
        val teardown = when {
            // A presenter not finishing (such as during a configuration change) or one from an
            // older presentation id must not end the current show.
            !isFinishing || presentationId != activePresentationId -> Teardown.IGNORED
            // A true dismiss means the close was requested before the teardown, so this is a
            // normal close.
            dismiss.value -> Teardown.DISMISSED
            else -> Teardown.ABNORMAL
        }
        // Signalling again when dismiss is already true changes nothing.
        if (teardown != Teardown.IGNORED) dismiss.value = true // wake the suspended show
        // Drop the reference only when this destroyed activity is the tracked one.
        if (currentActivity?.get() === activity) currentActivity = null
        return teardown
    }
}

private fun Context.startContextActivity(intent: Intent?) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
    if (intent == null) {
        return
    }
    BrandSafetyUtils.detectAdClick(intent, "io.cloudx.sdk");
    startActivity(intent)
}
