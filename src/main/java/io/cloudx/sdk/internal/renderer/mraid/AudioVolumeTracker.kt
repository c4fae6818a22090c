package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.provider.Settings
import io.cloudx.sdk.internal.CXLogger

/**
 * Tracks the device music volume and reports it as a percentage through [onVolumeChanged].
 *
 * Changes are detected with a [ContentObserver] on [Settings.System.CONTENT_URI], which is only
 * registered between [start] and [stop]. Reports are coalesced to at most one per
 * [COALESCE_INTERVAL_MS] and skipped when the value has not changed.
 */
internal class AudioVolumeTracker(
    private val context: Context,
    private val mainHandler: Handler,
    private val onVolumeChanged: (Float) -> Unit,
) {
    private val logger = CXLogger.forComponent("AudioVolumeTracker")
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * -1 is below any real percentage, so the first read after start is never equal to it and is
     * always reported.
     */
    private var lastReportedVolume = -1f
    private var lastReportTimeMs = 0L
    private var isObserving = false

    /**
     * Fires for changes anywhere in the system settings table, not only volume changes.
     * [reportVolumeIfChanged] re-reads `STREAM_MUSIC` and dedups against [lastReportedVolume], so
     * unrelated callbacks report nothing.
     */
    private val volumeObserver = object : ContentObserver(mainHandler) {
        override fun onChange(selfChange: Boolean) {
            reportVolumeIfChanged()
        }
    }

    fun start() {
        if (isObserving) return
        isObserving = true
        // Resetting both fields makes a restart report the current volume at once, even when it
        // matches the value from before stop.
        lastReportedVolume = -1f
        lastReportTimeMs = 0L
        context.contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI,
            true,
            volumeObserver,
        )
        // Sends the starting volume right away instead of waiting for the first settings change.
        reportVolumeIfChanged()
        logger.d("Audio volume tracking started")
    }

    fun stop() {
        if (!isObserving) return
        isObserving = false
        context.contentResolver.unregisterContentObserver(volumeObserver)
        logger.d("Audio volume tracking stopped")
    }

    private fun reportVolumeIfChanged() {
        val now = System.currentTimeMillis()
        // A change arriving within 100 ms of the last report is dropped, not deferred; with no
        // later settings change, that newer volume is never reported.
        if (now - lastReportTimeMs < COALESCE_INTERVAL_MS) return

        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Guards the division below; with a maximum of zero nothing is reported.
        if (maxVolume == 0) return

        // For example, volume 5 of a maximum 15 reports 33.33; 0 reports 0 and the maximum reports
        // 100.
        val volumePercent =
            (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / maxVolume.toFloat()) * 100f
        if (volumePercent == lastReportedVolume) return

        lastReportedVolume = volumePercent
        // The interval is measured from the last dispatched report, so skipped or unchanged reads
        // do not push the window forward.
        lastReportTimeMs = now
        onVolumeChanged(volumePercent)
    }

    companion object {
        // Minimum spacing between dispatched volume updates.
        private const val COALESCE_INTERVAL_MS = 100L
    }
}
