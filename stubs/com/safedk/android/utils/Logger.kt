// Plain stand-in for SafeDK (com.safedk.android, the brand-safety instrumentation), not the real SDK,
// for building and running this project. Only the members this project calls are present.
package com.safedk.android.utils

import android.util.Log

/** SafeDK's debug log, written to logcat under the SafeDK tag. */
object Logger {
    private const val TAG = "SafeDK"

    @JvmStatic
    fun d(message: String): Int = Log.d(TAG, message)
}
