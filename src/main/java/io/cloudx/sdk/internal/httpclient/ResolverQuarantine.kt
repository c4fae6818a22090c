package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlin.math.abs

/**
 * Per-boot resolver quarantine flag.
 *
 * The quarantine is tagged with the boot instant, computed as
 * `currentTime - elapsedRealtime`. That value stays roughly constant within one OS boot,
 * so a stored instant within [BOOT_TOLERANCE_MS] of the current one means "same boot,
 * quarantine still active"; anything else means the quarantine is obsolete.
 *
 * Storage is SharedPreferences, written with `apply()`.
 */
internal class ResolverQuarantine(
    private val prefs: SharedPreferences,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) {

    /** @return true if the quarantine was activated during the current OS boot. */
    fun isActive(): Boolean {
        val stored = prefs.getLong(KEY_BOOT_INSTANT, NOT_SET)
        // Nothing stored means the quarantine was never activated or was cleared.
        if (stored == NOT_SET) return false
        val current = currentBootInstant()
        // The boot instant drifts when the wall clock is adjusted, so a one-minute tolerance
        // absorbs small corrections; a larger clock change reads as a new boot and ends the
        // quarantine.
        return abs(stored - current) <= BOOT_TOLERANCE_MS
    }

    /** Activates the quarantine for the rest of the current OS boot. */
    fun activate() {
        prefs.edit()
            .putLong(KEY_BOOT_INSTANT, currentBootInstant())
            .apply()
    }

    /** Drops the quarantine unconditionally. */
    fun clear() {
        prefs.edit().remove(KEY_BOOT_INSTANT).apply()
    }

    /**
     * Example: wall clock 1_000_000 ms with 400_000 ms since boot gives a boot instant of 600_000.
     */
    private fun currentBootInstant(): Long =
        timeProvider.currentTime() - timeProvider.elapsedRealtime()

    companion object {
        private const val PREFS_NAME = "cloudx_resolver_quarantine"
        private const val KEY_BOOT_INSTANT = "quarantined_boot_instant"
        // Long.MIN_VALUE serves as the absent marker because a real boot instant is never that
        // value.
        private const val NOT_SET = Long.MIN_VALUE
        private const val BOOT_TOLERANCE_MS = 60_000L

        /** Creates a ResolverQuarantine instance using the application context. */
        fun create(context: Context): ResolverQuarantine {
            val sharedPreferences = context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return ResolverQuarantine(sharedPreferences)
        }
    }
}
