/*
 * Wraps an OMID ad session, its AdEvents and optional MediaEvents so renderer code can report
 * load, impression, video progress, player state, errors and friendly obstructions without any
 * OMID exception escaping to the caller. Every public method first checks the finished flag, so
 * after finish() all calls return without touching the session. Failures are logged, and
 * impression, media-event and video-error failures are also sent to telemetry. Each media event
 * name is reported at most once per instance. When no MediaEvents was given, the video progress,
 * click and player-state calls do nothing.
 */
package io.cloudx.sdk.internal.renderer.omid

import android.view.View
import com.iab.omid.library.cloudxio.adsession.AdEvents
import com.iab.omid.library.cloudxio.adsession.AdSession
import com.iab.omid.library.cloudxio.adsession.ErrorType
import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.cloudxio.adsession.media.InteractionType
import com.iab.omid.library.cloudxio.adsession.media.MediaEvents
import com.iab.omid.library.cloudxio.adsession.media.PlayerState
import com.iab.omid.library.cloudxio.adsession.media.Position
import com.iab.omid.library.cloudxio.adsession.media.VastProperties
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry

/** Wraps an OMID ad session; every call is a no-op once [finish] has run. */
internal class OmidAdSession(
    private val session: AdSession,
    private val adEvents: AdEvents,
    private val telemetry: RendererTelemetry,
    private val mediaEvents: MediaEvents? = null,
) {

    /**
     * Set only after impressionOccurred returns, so an attempt that threw leaves it false and a
     * later fireImpression tries again.
     */
    private var impressionFired = false
    /**
     * Set before the loaded event is attempted, so a failed loaded call is never retried.
     */
    private var loadedFired = false
    /**
     * Never reset once true; it turns every public method into an early return.
     */
    private var finished = false

    // MediaEvents methods can throw unexpectedly (misuse or state errors); each failing event is reported once
    private val failedMediaEvents = mutableSetOf<String>()

    /** Sends the loaded event with VAST properties; only the first call has an effect. */
    fun markLoaded(isSkippable: Boolean, skipOffsetSeconds: Float) {
        if (finished || loadedFired) return
        // The flag is set before the try block, unlike in fireImpression, so an exception from
        // VastProperties or loaded still uses up the single attempt.
        loadedFired = true
        try {
            // For example, isSkippable true with skipOffsetSeconds 5.0 builds skippable properties
            // with a 5-second skip offset. When isSkippable is false, the offset is ignored. Both
            // branches pass true as the autoplay argument and STANDALONE as the position.
            val vast = if (isSkippable) {
                VastProperties.createVastPropertiesForSkippableMedia(
                    skipOffsetSeconds,
                    true,
                    Position.STANDALONE
                )
            } else {
                VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE)
            }
            adEvents.loaded(vast)
        } catch (e: Exception) {
            // A failed loaded event is only logged and is not sent to telemetry.
            logger.w("[OMID] loaded(vastProperties) event warning: ${e.message}")
        }
    }

    fun fireImpression() {
        if (finished || impressionFired) return
        try {
            adEvents.impressionOccurred()
            impressionFired = true
        } catch (e: Exception) {
            logger.w("[OMID] impressionOccurred() threw", e)
            // This is tracked on every failed attempt, because impressionFired stays false and
            // each later call tries again.
            telemetry.track(EVENT_OMID_IMPRESSION_FIRE_FAILURE)
        }
    }

    fun videoStart(durationSeconds: Float, volume: Float) {
        if (finished) return
        try {
            // The ?. call skips the event when the session was built without MediaEvents, and no
            // failure is recorded in that case.
            mediaEvents?.start(durationSeconds, volume)
        } catch (e: Exception) {
            // add returns false when the name is already in the set. So only the first start
            // failure is logged and tracked, and later failures are ignored silently.
            if (failedMediaEvents.add("start")) {
                logger.w("[OMID] MediaEvents.start threw", e)
                telemetry.track(EVENT_OMID_MEDIA_EVENTS_FAILED, "start")
            }
        }
    }

    fun videoFirstQuartile() {
        if (finished) return
        try {
            mediaEvents?.firstQuartile()
        } catch (e: Exception) {
            if (failedMediaEvents.add("firstQuartile")) {
                logger.w("[OMID] MediaEvents.firstQuartile threw", e)
                telemetry.track(EVENT_OMID_MEDIA_EVENTS_FAILED, "firstQuartile")
            }
        }
    }

    fun videoMidpoint() {
        if (finished) return
        try {
            mediaEvents?.midpoint()
        } catch (e: Exception) {
            if (failedMediaEvents.add("midpoint")) {
                logger.w("[OMID] MediaEvents.midpoint threw", e)
                telemetry.track(EVENT_OMID_MEDIA_EVENTS_FAILED, "midpoint")
            }
        }
    }

    fun videoThirdQuartile() {
        if (finished) return
        try {
            mediaEvents?.thirdQuartile()
        } catch (e: Exception) {
            if (failedMediaEvents.add("thirdQuartile")) {
                logger.w("[OMID] MediaEvents.thirdQuartile threw", e)
                telemetry.track(EVENT_OMID_MEDIA_EVENTS_FAILED, "thirdQuartile")
            }
        }
    }

    fun videoComplete() {
        if (finished) return
        try {
            mediaEvents?.complete()
        } catch (e: Exception) {
            if (failedMediaEvents.add("complete")) {
                logger.w("[OMID] MediaEvents.complete threw", e)
                telemetry.track(EVENT_OMID_MEDIA_EVENTS_FAILED, "complete")
            }
        }
    }

    fun videoPause() {
        if (finished) return
        try {
            mediaEvents?.pause()
        } catch (e: Exception) {
            if (failedMediaEvents.add("pause")) {
                logger.w("[OMID] MediaEvents.pause threw", e)
                telemetry.track(EVENT_OMID_MEDIA_EVENTS_FAILED, "pause")
            }
        }
    }

    fun videoResume() {
        if (finished) return
        try {
            mediaEvents?.resume()
        } catch (e: Exception) {
            if (failedMediaEvents.add("resume")) {
                logger.w("[OMID] MediaEvents.resume threw", e)
                telemetry.track(EVENT_OMID_MEDIA_EVENTS_FAILED, "resume")
            }
        }
    }

    fun videoBufferStart() {
        if (finished) return
        try {
            mediaEvents?.bufferStart()
        } catch (e: Exception) {
            if (failedMediaEvents.add("bufferStart")) {
                logger.w("[OMID] MediaEvents.bufferStart threw", e)
                telemetry.track(EVENT_OMID_MEDIA_EVENTS_FAILED, "bufferStart")
            }
        }
    }

    fun videoBufferFinish() {
        if (finished) return
        try {
            mediaEvents?.bufferFinish()
        } catch (e: Exception) {
            if (failedMediaEvents.add("bufferFinish")) {
                logger.w("[OMID] MediaEvents.bufferFinish threw", e)
                telemetry.track(EVENT_OMID_MEDIA_EVENTS_FAILED, "bufferFinish")
            }
        }
    }

    fun videoSkipped() {
        if (finished) return
        try {
            mediaEvents?.skipped()
        } catch (e: Exception) {
            if (failedMediaEvents.add("skipped")) {
                logger.w("[OMID] MediaEvents.skipped threw", e)
                telemetry.track(EVENT_OMID_MEDIA_EVENTS_FAILED, "skipped")
            }
        }
    }

    fun videoVolumeChange(volume: Float) {
        if (finished) return
        try {
            mediaEvents?.volumeChange(volume)
        } catch (e: Exception) {
            if (failedMediaEvents.add("volumeChange")) {
                logger.w("[OMID] MediaEvents.volumeChange threw", e)
                telemetry.track(EVENT_OMID_MEDIA_EVENTS_FAILED, "volumeChange")
            }
        }
    }

    fun videoClick() {
        if (finished) return
        try {
            mediaEvents?.adUserInteraction(InteractionType.CLICK)
        } catch (e: Exception) {
            // The dedup key is the OMID method name, so it would also cover any other interaction
            // type routed through adUserInteraction.
            if (failedMediaEvents.add("adUserInteraction")) {
                logger.w("[OMID] MediaEvents.adUserInteraction threw", e)
                telemetry.track(EVENT_OMID_MEDIA_EVENTS_FAILED, "adUserInteraction")
            }
        }
    }

    fun videoFullscreen() {
        if (finished) return
        try {
            mediaEvents?.playerStateChange(PlayerState.FULLSCREEN)
        } catch (e: Exception) {
            // videoFullscreen and videoNormal share the playerStateChange key. After a failure in
            // one, a later failure in the other is not logged or tracked.
            if (failedMediaEvents.add("playerStateChange")) {
                logger.w("[OMID] MediaEvents.playerStateChange threw", e)
                telemetry.track(EVENT_OMID_MEDIA_EVENTS_FAILED, "playerStateChange")
            }
        }
    }

    fun videoNormal() {
        if (finished) return
        try {
            mediaEvents?.playerStateChange(PlayerState.NORMAL)
        } catch (e: Exception) {
            if (failedMediaEvents.add("playerStateChange")) {
                logger.w("[OMID] MediaEvents.playerStateChange threw", e)
                telemetry.track(EVENT_OMID_MEDIA_EVENTS_FAILED, "playerStateChange")
            }
        }
    }

    fun reportVideoError(message: String) {
        if (finished) return
        try {
            // This goes through the AdSession rather than MediaEvents, so it runs even when
            // mediaEvents is null. Its failures are tracked on every occurrence rather than once.
            session.error(ErrorType.VIDEO, message)
        } catch (e: Exception) {
            logger.w("[OMID] session.error() threw", e)
            telemetry.track(EVENT_OMID_MEDIA_EVENTS_FAILED, "error")
        }
    }

    fun addFriendlyObstruction(
        view: View,
        purpose: FriendlyObstructionPurpose,
        reason: String,
    ) {
        if (finished) return
        try {
            session.addFriendlyObstruction(view, purpose, reason)
        } catch (e: Exception) {
            // Obstruction failures are only logged, with no telemetry, both here and in
            // removeAllFriendlyObstructions.
            logger.w("[OMID] addFriendlyObstruction threw", e)
        }
    }

    fun removeAllFriendlyObstructions() {
        if (finished) return
        try {
            session.removeAllFriendlyObstructions()
        } catch (e: Exception) {
            logger.w("[OMID] removeAllFriendlyObstructions threw", e)
        }
    }

    fun finish() {
        if (finished) return
        // The flag is set before session.finish, so the wrapper stays closed even if finish
        // throws, and the session is never finished twice.
        finished = true
        try {
            session.finish()
        } catch (e: Exception) {
            logger.w("[OMID] session.finish() threw", e)
        }
    }

    companion object {
        /**
         * Lives in the companion object, so all instances share one logger.
         */
        private val logger = CXLogger.forComponent("OmidAdSession")

        /**
         * Sent with no detail argument, once per failed impression attempt.
         */
        private const val EVENT_OMID_IMPRESSION_FIRE_FAILURE = "method_renderer_omid_impression_fire_failure"
        /**
         * Sent with the failing OMID method name, or "error" for reportVideoError, as the detail.
         */
        private const val EVENT_OMID_MEDIA_EVENTS_FAILED = "method_renderer_omid_media_events_failed"
    }
}
