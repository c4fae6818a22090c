/*
 * Turns player callbacks into VAST tracking pings, OMID video events, telemetry and listener
 * calls. The player side drives the VastBridgeHandler overrides, while the owning renderer calls
 * fireImpression, fireSkip, fireClose, fireClickTrackings and reportUnfiredEvents. Boolean flags
 * let start, completion, skip, close and error go through only once, keep pause and resume
 * alternating, and pair buffer start with finish. A set of indices keeps each progress event to
 * one ping. Every URL gets macros built from the furthest playhead seen by the
 * VastPlayheadTracker, which calls back into fireQuartile as quartiles are crossed, and
 * omidSession calls are skipped while it is null.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidAdSession
import kotlin.time.Duration
import kotlin.time.DurationUnit

/**
 * Translates playback reported through [VastBridgeHandler] into VAST tracking events, OMID video
 * events, renderer telemetry and [listener] callbacks. Start, completion, skip, close and error are
 * fired at most once.
 *
 * [probedDuration] is the initial [duration], falling back to the ad's declared `<Duration>`, until
 * the player reports a positive one. [isFullscreen] selects whether OMID gets `videoFullscreen` or
 * `videoNormal` on start.
 */
internal class VastPlaybackCoordinator(
    private val vastAd: VastAd,
    private val assetUri: String,
    initialMuted: Boolean,
    private val eventTracker: VastEventTracker,
    private val rendererTelemetry: RendererTelemetry,
    private val listener: Listener,
    probedDuration: Duration? = null,
    private val isFullscreen: Boolean = true,
) : VastBridgeHandler {

    interface Listener {
        fun onPlaybackStarted()
        fun onPlaybackResumed()
        fun onPlaybackPaused()
        fun onPlaybackPositionChanged(position: Duration, duration: Duration)
        fun onPlaybackCompleted()
        fun onPlaybackError(code: Int?, message: String)
        fun onDurationKnown(duration: Duration)
    }

    /** Receives the OMID video events alongside the VAST events when set. */
    var omidSession: OmidAdSession? = null

    /**
     * Quartile crossings reported by the tracker go through fireQuartile, so VAST, OMID and
     * telemetry see them in ascending order, each at most once.
     */
    private val playheadTracker = VastPlayheadTracker { quartile -> fireQuartile(quartile) }

    /**
     * Starts from the probe, else the declared Duration, else zero; only a positive
     * onDurationKnown replaces it, so while it is zero percent progress offsets resolve only if a
     * time update carries its own positive duration.
     */
    var duration: Duration = probedDuration ?: vastAd.linear.duration ?: Duration.ZERO
        private set

    /** The furthest linear media position reached, for VAST macros (e.g. the `[CONTENTPLAYHEAD]`). */
    val position: Duration get() = playheadTracker.position

    /**
     * Volume handed to OMID: 0 when muted, otherwise the player's volume; it starts at 1 or, when
     * initially muted, at 0.
     */
    private var currentVolume: Float = if (initialMuted) 0f else 1f

    private var started = false
    private var pausedByNative = false
    private var completed = false

    private val firedProgressOffsets = mutableSetOf<Int>()
    private var closeFired = false
    private var errored = false
    private var omidBufferOpen = false
    private var skipped = false
    /**
     * Null until the first volume change, so that first report only records the state and fires
     * neither MUTE nor UNMUTE.
     */
    private var lastEffectiveMuted: Boolean? = null

    override fun onDurationKnown(duration: Duration) {
        if (duration.isPositive()) {
            this.duration = duration
            listener.onDurationKnown(duration)
        }
    }

    /**
     * The first call fires START and OMID start with the current duration in seconds and volume;
     * later calls count only as a resume after onPause, so repeated playing reports are ignored.
     */
    override fun onPlaying() {
        if (!started) {
            started = true
            fire(VastTrackingEvent.START)
            omidSession?.videoStart(duration.toDouble(DurationUnit.SECONDS).toFloat(), currentVolume)
            if (isFullscreen) omidSession?.videoFullscreen() else omidSession?.videoNormal()
            rendererTelemetry.track("renderer_video_start")
            listener.onPlaybackStarted()
        } else if (pausedByNative) {
            pausedByNative = false
            fire(VastTrackingEvent.RESUME)
            omidSession?.videoResume()
            listener.onPlaybackResumed()
        }
    }

    /**
     * Ignored before start, after completion or while already paused, so PAUSE and RESUME
     * alternate.
     */
    override fun onPause() {
        if (started && !pausedByNative && !completed) {
            pausedByNative = true
            fire(VastTrackingEvent.PAUSE)
            omidSession?.videoPause()
            listener.onPlaybackPaused()
        }
    }

    /**
     * The tracker gets the raw duration, so quartiles wait for a positive one, while progress
     * offsets and the listener fall back to the stored duration when the update's is zero or
     * negative.
     */
    override fun onTimeUpdate(position: Duration, duration: Duration) {
        playheadTracker.onTimeUpdate(position, duration)
        val effectiveDuration = if (duration.isPositive()) duration else this.duration
        fireDueProgressEvents(position, effectiveDuration)
        listener.onPlaybackPositionChanged(position, effectiveDuration)
    }

    override fun onEnded() {
        if (completed) return
        completed = true
        fire(VastTrackingEvent.COMPLETE)
        omidSession?.videoComplete()
        rendererTelemetry.track("renderer_video_complete")
        listener.onPlaybackCompleted()
    }

    /**
     * Example: volume 0.0 with muted false still counts as muted, so OMID gets 0f and, if the
     * previous state was unmuted, a MUTE ping fires. OMID hears volume changes only after start.
     */
    override fun onVolumeChange(volume: Double, muted: Boolean) {
        val effectiveMuted = muted || volume <= 0
        currentVolume = if (effectiveMuted) 0f else volume.toFloat()
        if (started) omidSession?.videoVolumeChange(currentVolume)
        val previous = lastEffectiveMuted
        lastEffectiveMuted = effectiveMuted
        if (previous != null && previous != effectiveMuted) {
            fire(if (effectiveMuted) VastTrackingEvent.MUTE else VastTrackingEvent.UNMUTE)
        }
    }

    /**
     * A buffer start before playback or while one is already open is dropped, and finish is sent
     * only for an open one.
     */
    override fun onBufferingStart() {
        if (started && !omidBufferOpen) {
            omidBufferOpen = true
            omidSession?.videoBufferStart()
        }
    }

    override fun onBufferingFinish() {
        if (omidBufferOpen) {
            omidBufferOpen = false
            omidSession?.videoBufferFinish()
        }
    }

    /**
     * Only the first error is reported: the ad's error URLs get the fixed code 405, while
     * telemetry gets the player's own code.
     */
    override fun onVideoError(code: Int?, message: String) {
        if (errored) return
        errored = true
        // VAST error code 405: problem displaying the media file.
        eventTracker.fireError(vastAd.errorUrls, 405, assetUri)
        omidSession?.reportVideoError(message)
        rendererTelemetry.track("renderer_video_error", errorDomain = MEDIA_ERROR_DOMAIN, errorCode = code)
        listener.onPlaybackError(code, message)
    }

    /**
     * Sends impression and viewable-impression URLs, then CREATIVE_VIEW, all with the current
     * playhead macros.
     */
    fun fireImpression() {
        eventTracker.fireImpressions(vastAd.impressionUrls, macros())
        eventTracker.fireViewableImpressions(vastAd.viewableImpressionUrls, macros())
        fire(VastTrackingEvent.CREATIVE_VIEW)
    }

    /**
     * Fires once; it reaches VAST, OMID and telemetry but not the listener.
     */
    fun fireSkip() {
        if (skipped) return
        skipped = true
        fire(VastTrackingEvent.SKIP)
        omidSession?.videoSkipped()
        rendererTelemetry.track("renderer_video_skip")
    }

    fun fireClose() {
        if (closeFired) return
        closeFired = true
        fire(VastTrackingEvent.CLOSE_LINEAR)
    }

    /**
     * Has no once-only flag: every call pings the linear click-tracking URLs and notifies OMID.
     */
    fun fireClickTrackings() {
        eventTracker.fireClickTrackings(vastAd.linear.clickTrackingUrls, macros())
        omidSession?.videoClick()
    }

    /**
     * Reports through telemetry every always-due tracking event the VAST declares URLs for but
     * that was never requested.
     */
    fun reportUnfiredEvents() {
        // An event counts as unfired when eventTracker has no request recorded under its XML name;
        // declared events with empty URL lists are skipped.
        vastAd.linear.trackingEvents.forEach { (event, urls) ->
            if (event in ALWAYS_DUE_EVENTS && urls.isNotEmpty() && !eventTracker.wasRequested(event.xmlName)) {
                rendererTelemetry.track("renderer_vast_unfired_event", reason = event.xmlName)
            }
        }
    }

    private fun fireQuartile(quartile: VastTrackingEvent) {
        fire(quartile)
        when (quartile) {
            VastTrackingEvent.FIRST_QUARTILE -> {
                omidSession?.videoFirstQuartile()
                rendererTelemetry.track("renderer_video_first_quartile")
            }
            VastTrackingEvent.MIDPOINT -> {
                omidSession?.videoMidpoint()
                rendererTelemetry.track("renderer_video_midpoint")
            }
            VastTrackingEvent.THIRD_QUARTILE -> {
                omidSession?.videoThirdQuartile()
                rendererTelemetry.track("renderer_video_third_quartile")
            }
            else -> Unit
        }
    }

    /**
     * Events the linear creative declares no tracking URLs for are dropped without a ping.
     */
    private fun fire(event: VastTrackingEvent) {
        val urls = vastAd.linear.trackingEvents[event] ?: return
        eventTracker.fireTrackingEvent(event, urls, macros())
    }

    /**
     * Progress events are keyed by list index, so two entries sharing one offset still fire
     * separately. Example: a 10% offset on a 30 s duration resolves to 3 s and pings on the first
     * update at or past 3 s.
     */
    private fun fireDueProgressEvents(position: Duration, duration: Duration) {
        vastAd.linear.progressEvents.forEachIndexed { index, event ->
            if (index in firedProgressOffsets) return@forEachIndexed
            val offset = event.offset.toDuration(duration) ?: return@forEachIndexed
            if (position >= offset) {
                firedProgressOffsets.add(index)
                eventTracker.fireProgress(event.urls, macros())
            }
        }
    }

    /**
     * Time offsets are used as given; percent offsets scale the duration and give null when it is
     * not positive.
     */
    private fun VastSkipOffset.toDuration(duration: Duration): Duration? = when (this) {
        is VastSkipOffset.Time -> offset
        is VastSkipOffset.Percent -> if (duration.isPositive()) duration * (percent / 100.0) else null
    }

    /**
     * The playhead is the furthest position reached, so seeking back never lowers the macro value.
     */
    private fun macros() = VastMacroValues(playheadTracker.position, assetUri, null)

    private companion object {
        /** Telemetry error domain for media-player failures. */
        const val MEDIA_ERROR_DOMAIN = "io.cloudx.vast.media"

        /** Tracking events reported by [reportUnfiredEvents] when declared but never requested. */
        val ALWAYS_DUE_EVENTS = setOf(
            VastTrackingEvent.START, VastTrackingEvent.FIRST_QUARTILE, VastTrackingEvent.MIDPOINT,
            VastTrackingEvent.THIRD_QUARTILE, VastTrackingEvent.COMPLETE, VastTrackingEvent.CREATIVE_VIEW,
        )
    }
}
