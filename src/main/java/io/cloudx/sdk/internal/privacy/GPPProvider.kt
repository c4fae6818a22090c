/*
 * Declares access to GPP consent data: the raw string, section IDs, the embedded TCF string and
 * decoded consent, plus a factory for obtaining an implementation.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton

interface GPPProvider {
    /** IABGPP_HDR_GppString. */
    fun gppString(): String?

    /** IABGPP_GppSID. */
    fun gppSid(): List<Int>?

    fun extractTcStringFromGpp(): String?
    fun decodeTcString(tcString: String): GppConsent?
    fun decodeGpp(target: GppTarget): GppConsent?

    companion object {
        fun instance(context: Context): GPPProvider {
            return singleton.get(context)
        }

        // Hands GPPProviderImpl's create factory to ContextSingleton, which supplies the instance
        // returned by instance().
        private val singleton = ContextSingleton<GPPProviderImpl>(
            GPPProviderImpl.Companion::create
        )
    }
}
