// Plain stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.cloudxio), not the real SDK,
// for building and running this project. Only the members this project calls are present.
package com.iab.omid.library.cloudxio.adsession

import java.net.URL

/** One verification script: its vendor key, URL and parameters. */
class VerificationScriptResource private constructor(
    val vendorKey: String?,
    val resourceUrl: URL,
    val verificationParameters: String?,
) {
    companion object {
        @JvmStatic
        fun createVerificationScriptResourceWithParameters(
            vendorKey: String,
            resourceUrl: URL,
            verificationParameters: String,
        ): VerificationScriptResource {
            require(vendorKey.isNotBlank()) { "VendorKey is null or empty" }
            require(verificationParameters.isNotBlank()) { "VerificationParameters is null or empty" }
            return VerificationScriptResource(vendorKey, resourceUrl, verificationParameters)
        }

        @JvmStatic
        fun createVerificationScriptResourceWithoutParameters(resourceUrl: URL): VerificationScriptResource =
            VerificationScriptResource(null, resourceUrl, null)
    }
}
