// Plain stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.cloudxio), not the real SDK,
// for building and running this project. Only the members this project calls are present.
package com.iab.omid.library.cloudxio.adsession

import android.webkit.WebView

/** What a session measures: an HTML web view, or a native view with its verification scripts. */
class AdSessionContext private constructor(
    val partner: Partner,
    val webView: WebView?,
    val omidJsScriptContent: String?,
    val verificationScriptResources: List<VerificationScriptResource>,
    val contentUrl: String?,
    val customReferenceData: String?,
) {
    companion object {
        @JvmStatic
        fun createHtmlAdSessionContext(
            partner: Partner,
            webView: WebView,
            contentUrl: String?,
            customReferenceData: String?,
        ): AdSessionContext = AdSessionContext(partner, webView, null, emptyList(), contentUrl, customReferenceData)

        @JvmStatic
        fun createNativeAdSessionContext(
            partner: Partner,
            omidJsScriptContent: String,
            verificationScriptResources: List<VerificationScriptResource>,
            contentUrl: String?,
            customReferenceData: String?,
        ): AdSessionContext = AdSessionContext(
            partner,
            null,
            omidJsScriptContent,
            verificationScriptResources.toList(),
            contentUrl,
            customReferenceData,
        )
    }
}
