/*
 * Lets privacy code read the TCF consent string and whether GDPR applies, and hands out a shared
 * context-bound implementation built by TCFProviderImpl.create.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton

interface TCFProvider {

    fun tcString(): String?

    fun gdprApplies(): Boolean?

    companion object {

        /**
         * Context-bound singleton instance.
         * */
        fun instance(context: Context): TCFProvider = singleton.get(context)

        private val singleton = ContextSingleton { context ->
            TCFProviderImpl.create(context)
        }
    }
}
