// Plain stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.cloudxio), not the real SDK,
// for building and running this project. Only the members this project calls are present.
package com.iab.omid.library.cloudxio.adsession.media

import com.iab.omid.library.cloudxio.adsession.AdSession

/** The video events of one session; each call is recorded by name in [events]. */
class MediaEvents private constructor(private val adSession: AdSession) {
    /** Names of the events sent, in order. */
    val events = mutableListOf<String>()

    /**
     * Only the name is kept; arguments such as the interaction type or player state are dropped.
     */
    private fun record(name: String) {
        check(!adSession.isFinished) { "AdSession is finished" }
        events += name
    }

    fun start(duration: Float, mediaPlayerVolume: Float) {
        require(duration > 0) { "Invalid Media duration" }
        require(mediaPlayerVolume in 0f..1f) { "Invalid Media volume" }
        record("start")
    }

    fun firstQuartile() = record("firstQuartile")
    fun midpoint() = record("midpoint")
    fun thirdQuartile() = record("thirdQuartile")
    fun complete() = record("complete")
    fun pause() = record("pause")
    fun resume() = record("resume")
    fun bufferStart() = record("bufferStart")
    fun bufferFinish() = record("bufferFinish")
    fun skipped() = record("skipped")

    fun volumeChange(mediaPlayerVolume: Float) {
        require(mediaPlayerVolume in 0f..1f) { "Invalid Media volume" }
        record("volumeChange")
    }

    fun adUserInteraction(interactionType: InteractionType) = record("adUserInteraction")

    fun playerStateChange(playerState: PlayerState) = record("playerStateChange")

    companion object {
        @JvmStatic
        fun createMediaEvents(adSession: AdSession): MediaEvents = MediaEvents(adSession)
    }
}
