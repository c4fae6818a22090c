/*
 * Lets privacy code read the US Privacy string, and hands out a shared context-bound
 * implementation built by USPrivacyProviderImpl.create.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton

interface USPrivacyProvider {

    fun usPrivacyString(): String?

    companion object {

        /**
         * Context-bound singleton instance.
         * */
        fun instance(context: Context): USPrivacyProvider = singleton.get(context)

        private val singleton = ContextSingleton { context ->
            USPrivacyProviderImpl.create(context)
        }
    }
}
