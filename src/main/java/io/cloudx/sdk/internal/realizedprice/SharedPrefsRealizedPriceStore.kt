/*
 * Keeps the latest USD CPM and precision for each ad unit in a private SharedPreferences file,
 * using two keys per unit. store validates the input and writes both keys in one batched edit. get
 * reads them back, rejects unparsable or non-positive CPMs, and falls back to "undefined" for
 * precision. entries walks every key, skips the precision sidecars, and calls get for each one so
 * the same validation applies.
 */
package io.cloudx.sdk.internal.realizedprice

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.CXLogger

/**
 * [SharedPreferences]-backed [RealizedPriceStore]. Each observation is two entries:
 * `adUnitId` -> cpm (raw `toString`, round-trips via `toDoubleOrNull`), and
 * `adUnitId.precision` -> precision string (or [UNDEFINED]).
 *
 * Writes use `apply()`.
 */
internal class SharedPrefsRealizedPriceStore(
    private val prefs: SharedPreferences,
) : RealizedPriceStore {
    private val logger = CXLogger.forComponent("RealizedPriceStore")

    override fun store(adUnitId: String, cpm: Double, precision: String?) {
        // Invalid observations are dropped without any log, so a zero or NaN CPM leaves the
        // earlier stored value in place.
        if (adUnitId.isBlank() || !cpm.isFinite() || cpm <= 0.0) return
        prefs.edit()
            .putString(adUnitId, cpm.toString())
            .putString(precisionKey(adUnitId), precision?.takeIf { it.isNotBlank() } ?: UNDEFINED)
            .apply()
    }

    override fun get(adUnitId: String): RealizedPrice? {
        if (adUnitId.isBlank()) return null
        // A missing, unreadable or non-numeric string yields null; for example, "2.5" parses but
        // "abc" does not.
        val cpm = readString(adUnitId)?.toDoubleOrNull() ?: return null
        if (!cpm.isFinite() || cpm <= 0.0) return null
        val precision = readString(precisionKey(adUnitId))?.takeIf { it.isNotBlank() } ?: UNDEFINED
        return RealizedPrice(cpm = cpm, precision = precision)
    }

    override fun entries(): Map<String, RealizedPrice> {
        // If enumeration fails, the caller gets an empty map instead of an exception.
        val all = try {
            prefs.all
        } catch (e: Exception) {
            logger.w("Failed to enumerate realized prices", e)
            return emptyMap()
        }
        // LinkedHashMap keeps the iteration order of the keys from prefs.all.
        val out = LinkedHashMap<String, RealizedPrice>()
        for (key in all.keys) {
            if (key.endsWith(PRECISION_SUFFIX)) continue // sidecar, not a cpm entry
            val rp = get(key) ?: continue
            out[key] = rp
        }
        return out
    }

    /** Corrupt/non-string values are logged and skipped, never thrown. */
    private fun readString(key: String): String? = try {
        prefs.getString(key, null)
    } catch (e: Exception) {
        logger.w("Ignoring unreadable realized-price entry for $key", e)
        null
    }

    private fun precisionKey(adUnitId: String) = adUnitId + PRECISION_SUFFIX

    companion object {
        private const val PREFS_NAME = "cloudx_gw_realized"
        private const val PRECISION_SUFFIX = ".precision"
        private const val UNDEFINED = "undefined"

        /**
         * Going through applicationContext means the passed context, such as an Activity, is not
         * what the preferences are opened from.
         */
        fun from(context: Context): SharedPrefsRealizedPriceStore =
            SharedPrefsRealizedPriceStore(
                context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
            )
    }
}
