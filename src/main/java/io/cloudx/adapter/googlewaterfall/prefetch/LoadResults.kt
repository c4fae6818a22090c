package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo

import io.cloudx.adapter.googlecommon.LoadErrorKind
import io.cloudx.adapter.googlecommon.LoadedAdResponse

/**
 * Maps Google's load error to the kinds the placement controller acts on: a missing app id can
 * never succeed, an invalid request is throttled, anything else backs off.
 */
internal fun LoadAdError.toLoadErrorKind(): LoadErrorKind = when (code) {
    // Code comparison only. Every unlisted code, including network and no-fill errors, maps to
    // OTHER.
    AdRequest.ERROR_CODE_APP_ID_MISSING -> LoadErrorKind.APP_ID_MISSING
    AdRequest.ERROR_CODE_INVALID_REQUEST -> LoadErrorKind.INVALID_REQUEST
    else -> LoadErrorKind.OTHER
}

/**
 * Response details of a load for [adUnitId]; null when Google gave no response info. Google
 * reports no creative id here, so that field stays null.
 */
internal fun ResponseInfo?.toLoadedAdResponse(adUnitId: String): LoadedAdResponse? {
    // A null ResponseInfo gives a null response instead of an object with all fields empty.
    val info = this ?: return null
    val winner = info.loadedAdapterResponseInfo
    val extras = info.responseExtras
    return object : LoadedAdResponse {
        /**
         * Taken from the caller, not from the response.
         */
        override val adUnitId: String? = adUnitId
        override val winnerSourceName: String? = winner?.adSourceName
        override val winnerInstanceName: String? = winner?.adSourceInstanceName
        /**
         * Null when the extras carry no mediation group name.
         */
        override val mediationGroupName: String? = extras.getString("mediation_group_name")
        override val creativeId: String? = null
        override val responseId: String? = info.responseId
    }
}
