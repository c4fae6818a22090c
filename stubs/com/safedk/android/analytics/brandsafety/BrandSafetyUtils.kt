// Plain stand-in for SafeDK (com.safedk.android, the brand-safety instrumentation), not the real SDK,
// for building and running this project. Only the members this project calls are present.
package com.safedk.android.analytics.brandsafety

import android.content.Intent

/** Records the ad clicks (activity starts) reported by an SDK package. */
object BrandSafetyUtils {
    private val clicks = mutableMapOf<String, Intent>()

    @JvmStatic
    fun detectAdClick(intent: Intent?, sdkPackageName: String) {
        if (intent == null) return
        synchronized(clicks) { clicks[sdkPackageName] = intent }
    }

}
