/*
 * Caches the version name of the current WebView package behind one instance per process, built
 * from the application context. Callers run warmUp to resolve it and later read it cheaply with
 * versionOrNull, which stays null until a lookup has succeeded.
 */
package io.cloudx.sdk.internal.httpclient

import android.content.Context

import androidx.webkit.WebViewCompat

import io.cloudx.sdk.internal.util.ContextSingleton

class WebViewInfoProvider(private val resolveVersion: () -> String?) {

    /**
     * Volatile so that a version written by warmUp on one thread is visible to versionOrNull
     * readers on other threads.
     */
    @Volatile
    private var warmedVersion: String? = null

    /** Resolves and caches the WebView version; a failed or empty lookup keeps the previous value. */
    fun warmUp() {
        runCatching { resolveVersion() }.getOrNull()?.let { warmedVersion = it }
    }

    fun versionOrNull(): String? = warmedVersion

    companion object {
        private val singleton = ContextSingleton { appContext ->
            WebViewInfoProvider {
                val packageInfo = WebViewCompat.getCurrentWebViewPackage(appContext)
                packageInfo?.versionName
            }
        }

        fun instance(context: Context): WebViewInfoProvider = singleton.get(context)
    }
}
