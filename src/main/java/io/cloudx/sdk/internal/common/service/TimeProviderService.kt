package io.cloudx.sdk.internal.common.service

import android.os.SystemClock

/**
 * Source of the clocks the SDK reads; open so tests can supply fixed times.
 */
internal open class TimeProviderService {

    /**
     * Wall-clock time, milliseconds since the Unix epoch.
     */
    open fun currentTime(): Long = System.currentTimeMillis()

    /**
     * Milliseconds since boot, deep sleep included; monotonic.
     */
    open fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()

    /**
     * Milliseconds since boot, deep sleep excluded; monotonic.
     */
    open fun uptimeMillis(): Long = SystemClock.uptimeMillis()
}
