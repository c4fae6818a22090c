package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.createIabSharedPreferences

/**
 * Storage key for the US Privacy string.
 */
const val IABUSPrivacy_String = "IABUSPrivacy_String"

/**
 * [USPrivacyProvider] reading the US Privacy string from the app's IAB shared preferences on every
 * call.
 */
internal class USPrivacyProviderImpl(
    private val prefs: SharedPreferences,
) : USPrivacyProvider {

    /** The US Privacy string (e.g. "1YNN"), or null when absent or blank. */
    override fun usPrivacyString(): String? =
        prefs.getString(IABUSPrivacy_String, null)?.takeIf { it.isNotBlank() }

    companion object {
        fun create(context: Context): USPrivacyProviderImpl =
            USPrivacyProviderImpl(context.createIabSharedPreferences())
    }
}
