// Plain stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.cloudxio), not the real SDK,
// for building and running this project. Only the members this project calls are present.
package com.iab.omid.library.cloudxio

import android.content.Context

/** Activation state of the measurement SDK for this process. */
object Omid {
    @Volatile
    private var active = false

    @JvmStatic
    fun activate(context: Context) {
        active = true
    }

    @JvmStatic
    fun isActive(): Boolean = active
}
