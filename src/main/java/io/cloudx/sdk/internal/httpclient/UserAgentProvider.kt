package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.webkit.WebSettings
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * A class that provides a realistic user agent string.
 */
internal class UserAgentProvider(
    private val context: Context,
    private val deviceInfoProvider: DeviceInfoProvider,
) {

    // Lazy user agent calculation, will only be calculated once on first access
    val userAgent: String by lazy {
        // getDefaultUserAgent can throw, for example when WebView is missing or being updated, so
        // any exception switches to the built fallback.
        try {
            // Try to get real WebView user agent
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            logger.w("Failed to get WebView user agent, using fallback", e)
            buildFallbackUserAgent()
        }
    }

    /**
     * Written by warmUp and read from other threads, so the update must be visible without
     * locking.
     */
    @Volatile
    private var warmedUserAgent: String? = null

    companion object {
        private val singleton = ContextSingleton { context ->
            UserAgentProvider(
                context = context,
                deviceInfoProvider = DeviceInfoProvider.instance(context)
            )
        }

        /**
         * Retrieves the singleton instance of UserAgentProvider.
         * @param context The context.
         * @return The singleton instance.
         */
        fun instance(context: Context) = singleton.get(context)
    }

    private val logger = CXLogger.forComponent("UserAgentProvider")

    /**
     * Warms up the user agent by forcing lazy initialization and caching the result.
     */
    fun warmUp() {
        // Reading the lazy value here forces the WebView lookup; callers of userAgentOrFallback
        // never trigger it themselves.
        warmedUserAgent = userAgent
    }

    /**
     * Returns the user agent cached by [warmUp], or a constructed Android Chrome UA
     * if it hasn't been warmed up yet.
     */
    fun userAgentOrFallback(): String = warmedUserAgent ?: buildFallbackUserAgent()

    private fun buildFallbackUserAgent(): String {
        val deviceInfo = deviceInfoProvider.deviceInfo

        // Blank device fields are filled with defaults so the string keeps a well-formed user
        // agent shape.
        val osVersion = deviceInfo.osVersion.ifBlank { "10" }
        val device = deviceInfo.model.ifBlank { "Android" }
        // Tablets leave out the "Mobile" token, in the same way a browser user agent does.
        val mobile = if (deviceInfo.isTablet) "" else "Mobile "

        return "Mozilla/5.0 (Linux; Android $osVersion; $device) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) " +
                "Chrome/131.0.0.0 ${mobile}Safari/537.36"
    }

}
