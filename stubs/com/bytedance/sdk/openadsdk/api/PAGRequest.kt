// Plain stand-in for the Pangle SDK (not the real SDK), for building and running this project.
package com.bytedance.sdk.openadsdk.api

import android.os.Handler
import android.os.Looper

/** Base of the load requests: carries the bid markup to render. */
open class PAGRequest {
    var adString: String? = null
        private set

    /**
     * Nothing reads the markup here; the real SDK loads the ad from it.
     */
    fun setAdString(adm: String?) {
        adString = adm
    }
}

/** Load callbacks arrive later on the main looper, as with the real SDK. */
internal val pagMainHandler = Handler(Looper.getMainLooper())

internal const val PAG_ERROR_INVALID_PARAM = 40006

/**
 * Loads a fullscreen ad: a blank placement id is refused, otherwise the ad is delivered later on
 * the main looper.
 */
internal fun <T : Any> pagLoadFullscreen(
    placementId: String?,
    create: () -> T,
    onLoaded: (Any) -> Unit,
    onError: (Int, String) -> Unit,
) {
    pagMainHandler.post {
        if (placementId.isNullOrBlank()) onError(PAG_ERROR_INVALID_PARAM, "placement id is blank")
        else onLoaded(create())
    }
}
