package io.cloudx.sdk.internal.common.service

import android.os.SystemClock
import io.cloudx.sdk.internal.CXProcessStart

/**
 * Time the app process has been running, measured from [CXProcessStart].
 */
internal object AppUptime {

    /**
     * Milliseconds since process start while the device was awake (deep sleep excluded).
     */
    fun millis(): Long = (SystemClock.uptimeMillis() - CXProcessStart.uptimeMillis).coerceAtLeast(0L)

    /**
     * Wall-clock milliseconds since process start, deep sleep included.
     */
    fun wallMillis(): Long =
        (SystemClock.elapsedRealtime() - CXProcessStart.elapsedRealtimeMillis).coerceAtLeast(0L)
}
