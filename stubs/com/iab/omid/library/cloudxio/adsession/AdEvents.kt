// Plain stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.cloudxio), not the real SDK,
// for building and running this project. Only the members this project calls are present.
package com.iab.omid.library.cloudxio.adsession

import com.iab.omid.library.cloudxio.adsession.media.VastProperties

/** The loaded and impression events of one session. */
class AdEvents private constructor(private val adSession: AdSession) {
    var loadedSent: Boolean = false
        private set
    var vastProperties: VastProperties? = null
        private set
    var impressionSent: Boolean = false
        private set

    fun loaded() {
        check(!adSession.isFinished) { "AdSession is finished" }
        loadedSent = true
    }

    fun loaded(vastProperties: VastProperties) {
        loaded()
        this.vastProperties = vastProperties
    }

    fun impressionOccurred() {
        check(!adSession.isFinished) { "AdSession is finished" }
        check(adSession.isStarted) { "AdSession is not started" }
        impressionSent = true
    }

    companion object {
        @JvmStatic
        fun createAdEvents(adSession: AdSession): AdEvents = AdEvents(adSession)
    }
}
