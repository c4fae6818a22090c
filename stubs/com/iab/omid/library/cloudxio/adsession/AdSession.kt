// Plain stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.cloudxio), not the real SDK,
// for building and running this project. Only the members this project calls are present.
package com.iab.omid.library.cloudxio.adsession

import android.view.View
import com.iab.omid.library.cloudxio.Omid
import java.lang.ref.WeakReference

/** One measurement session: the ad view, its friendly obstructions and its lifecycle. */
class AdSession private constructor(
    val configuration: AdSessionConfiguration,
    val context: AdSessionContext,
) {
    private var adView: WeakReference<View>? = null
    private val obstructions = mutableListOf<Triple<WeakReference<View>, FriendlyObstructionPurpose, String?>>()

    var isStarted: Boolean = false
        private set
    var isFinished: Boolean = false
        private set

    /** Errors reported through [error], in order. */
    val errors = mutableListOf<Pair<ErrorType, String>>()

    /**
     * This count, like errors, is not part of the OM SDK's AdSession.
     */
    val friendlyObstructionCount: Int get() = obstructions.size

    fun registerAdView(adView: View?) {
        if (isFinished) return
        this.adView = adView?.let { WeakReference(it) }
    }

    fun start() {
        if (isFinished) return
        isStarted = true
    }

    fun finish() {
        isFinished = true
        adView = null
        obstructions.clear()
    }

    fun error(errorType: ErrorType, message: String) {
        check(!isFinished) { "AdSession is finished" }
        errors += errorType to message
    }

    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, detailedReason: String?) {
        if (isFinished) return
        if (obstructions.any { it.first.get() === view }) return
        obstructions += Triple(WeakReference(view), purpose, detailedReason)
    }

    fun removeAllFriendlyObstructions() {
        if (isFinished) return
        obstructions.clear()
    }

    companion object {
        @JvmStatic
        fun createAdSession(configuration: AdSessionConfiguration, context: AdSessionContext): AdSession {
            check(Omid.isActive()) { "Method called before OM SDK activation" }
            return AdSession(configuration, context)
        }
    }
}
