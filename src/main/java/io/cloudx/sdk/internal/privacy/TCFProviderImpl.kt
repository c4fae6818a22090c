package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.createIabSharedPreferences

/**
 * Storage keys for the TCF consent string and the gdprApplies flag.
 */
const val IABTCF_TCString = "IABTCF_TCString"
const val IABTCF_gdprApplies = "IABTCF_gdprApplies"

/**
 * [TCFProvider] reading the TCF keys that the CMP writes into the app's IAB shared preferences.
 * Values are read on every call, so a CMP update is seen at once.
 */
internal class TCFProviderImpl(
    private val prefs: SharedPreferences,
) : TCFProvider {

    /** The TC string, or null when absent or blank. */
    override fun tcString(): String? =
        prefs.getString(IABTCF_TCString, null)?.takeIf { it.isNotBlank() }

    /**
     * The spec stores gdprApplies as a number (1 or 0); some CMPs write it as a string. Anything
     * else, or an absent key, gives null.
     */
    override fun gdprApplies(): Boolean? =
        when (val value = prefs.all[IABTCF_gdprApplies]) {
            is Int -> value == 1
            is String -> when (value) {
                "1" -> true
                "0" -> false
                else -> null
            }
            else -> null
        }

    companion object {
        fun create(context: Context): TCFProviderImpl =
            TCFProviderImpl(context.createIabSharedPreferences())
    }
}
