package io.cloudx.sdk.internal.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's default shared preferences, where CMPs store the IAB consent keys (IABTCF_*,
 * IABUSPrivacy_String, IABGPP_*).
 */
internal fun Context.createIabSharedPreferences(): SharedPreferences =
    applicationContext.getSharedPreferences("${packageName}_preferences", Context.MODE_PRIVATE)
