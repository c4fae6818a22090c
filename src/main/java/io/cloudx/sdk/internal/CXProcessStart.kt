package io.cloudx.sdk.internal

import android.os.SystemClock

/**
 * Marks the start of the app process for the SDK: the first [touch] (normally from
 * CloudXStartupInitializer, early in process start) fixes both clock readings; later calls
 * change nothing. When no touch happened, the first read of a reading fixes it instead.
 */
internal object CXProcessStart {

    /**
     * Volatile so a Mark stored on one thread is seen by readers on others.
     */
    @Volatile
    private var mark: Mark? = null

    /**
     * [SystemClock.uptimeMillis] at process start (stops during deep sleep).
     */
    val uptimeMillis: Long get() = mark().uptimeMillis

    /**
     * [SystemClock.elapsedRealtime] at process start (keeps counting during deep sleep).
     */
    val elapsedRealtimeMillis: Long get() = mark().elapsedRealtimeMillis

    /**
     * Records the process start if it was not recorded yet.
     */
    fun touch() {
        // Only the first call, or the first read, takes the clock readings.
        mark()
    }

    /**
     * Double-checked: the unlocked read skips the lock once set, and the second check inside the
     * lock keeps a racing thread from storing a second Mark.
     */
    private fun mark(): Mark = mark ?: synchronized(this) {
        mark ?: Mark(SystemClock.uptimeMillis(), SystemClock.elapsedRealtime()).also { mark = it }
    }

    /**
     * Both readings are taken together, so they describe the same moment.
     */
    private class Mark(val uptimeMillis: Long, val elapsedRealtimeMillis: Long)
}
