/*
 * Defines a fixed catalog of SDK error values, each pairing a numeric code with an identifier
 * string and a readable description, all held as constants in the interface's companion. Every
 * constant is built by the private factory of, which wraps the three values in an anonymous
 * implementation. Because equals is not overridden, two values are equal only when they are the
 * same instance. That holds for each constant, since it is created once when the companion
 * initializes.
 */
package io.cloudx.sdk

import kotlin.DeprecationLevel

/**
 * Error codes used throughout the SDK.
 *
 * Codes are grouped into ranges by layer:
 *
 * | Range | Layer     | Prefix       |
 * |-------|-----------|--------------|
 * | 0–99  | Core SDK  | `INTERNAL_…` |
 * | 100s  | Network   | `NETWORK_…`  |
 * | 200s  | Lifecycle | (no prefix)  |
 * | 300s  | Load      | (no prefix)  |
 * | 400s  | Show      | (no prefix)  |
 * | 600s  | Adapter   | `ADAPTER_…`  |
 * | 700s  | Mediator  | `MEDIATOR_…` |
 */
interface CloudXErrorCode {
    /**
     * The hundreds digit selects the layer from the table above. For example, 609 / 100 = 6 puts
     * ADAPTER_LOAD_TIMEOUT in the adapter range, while 0 to 99 divide to 0 and fall under core.
     * Nothing here checks that codes are unique, so a new constant must take an unused number
     * within its layer's range.
     */
    val code: Int
    /**
     * For every constant below, this string matches the constant's own identifier. The anonymous
     * implementation does not override toString, so logs should print name or code rather than the
     * object itself.
     */
    val name: String
    /**
     * Descriptions are not unique: AD_NOT_READY, ADAPTER_AD_NOT_READY and MEDIATOR_AD_NOT_READY
     * all read "Ad not ready.", so only code or name tells them apart.
     */
    val description: String

    /**
     * Constants are initialized in declaration order the first time the companion is accessed.
     * Calling of during that initialization works because it is a function, not a property that
     * might still be unset.
     */
    companion object {
        // Core SDK errors (0–99)
        @JvmStatic
        val INTERNAL_ERROR: CloudXErrorCode = of(0, "INTERNAL_ERROR", "Internal error.")

        // Network errors (100–199)
        @JvmStatic
        val NETWORK_ERROR: CloudXErrorCode = of(100, "NETWORK_ERROR", "Network error.")
        @JvmStatic
        val NETWORK_TIMEOUT: CloudXErrorCode = of(101, "NETWORK_TIMEOUT", "Network request timed out.")
        @JvmStatic
        val NETWORK_SERVER_ERROR: CloudXErrorCode = of(102, "NETWORK_SERVER_ERROR", "Server error (5xx).")
        @JvmStatic
        val NETWORK_CLIENT_ERROR: CloudXErrorCode = of(103, "NETWORK_CLIENT_ERROR", "Client error (4xx).")
        /**
         * Rate limiting gets its own code, 104, separate from the general client error 103, even
         * though the 429 status it describes is itself a 4xx.
         */
        @JvmStatic
        val NETWORK_TOO_MANY_REQUESTS: CloudXErrorCode = of(104, "NETWORK_TOO_MANY_REQUESTS", "Rate limited (429).")
        @JvmStatic
        val NETWORK_INVALID_RESPONSE: CloudXErrorCode = of(105, "NETWORK_INVALID_RESPONSE", "Invalid or unparseable server response.")
        @JvmStatic
        val NETWORK_NO_CONNECTION: CloudXErrorCode = of(106, "NETWORK_NO_CONNECTION", "No network connectivity.")
        // Lifecycle errors (200s)
        @JvmStatic
        val NOT_INITIALIZED: CloudXErrorCode = of(200, "NOT_INITIALIZED", "SDK not initialized.")
        @JvmStatic
        val NO_ADAPTERS_FOUND: CloudXErrorCode = of(201, "NO_ADAPTERS_FOUND", "No ad adapters found. Add at least one adapter to show ads.")
        @JvmStatic
        val NO_NETWORKS_CONFIGURED: CloudXErrorCode = of(202, "NO_NETWORKS_CONFIGURED", "No ad networks configured for this app.")
        @JvmStatic
        val INVALID_APP_KEY: CloudXErrorCode = of(203, "INVALID_APP_KEY", "Invalid app key.")
        /**
         * Disabling the whole SDK is a lifecycle code (204), while disabling a single ad unit is
         * ADS_DISABLED at 301.
         */
        @JvmStatic
        val SDK_DISABLED: CloudXErrorCode = of(204, "SDK_DISABLED", "SDK is disabled by server configuration.")

        // Load errors (300s)
        @JvmStatic
        val INVALID_AD_UNIT: CloudXErrorCode = of(300, "INVALID_AD_UNIT", "Ad unit not found. Check ad unit ID.")
        @JvmStatic
        val ADS_DISABLED: CloudXErrorCode = of(301, "ADS_DISABLED", "Ads disabled for this ad unit.")
        @JvmStatic
        val NO_FILL: CloudXErrorCode = of(302, "NO_FILL", "No ad available.")
        /**
         * A load refused while an ad is on screen (303) and a show refused because one is already
         * showing (401) use separate codes in separate ranges.
         */
        @JvmStatic
        val LOAD_NOT_ALLOWED_WHILE_SHOWING: CloudXErrorCode = of(303, "LOAD_NOT_ALLOWED_WHILE_SHOWING", "Cannot load ad while another ad is currently being displayed.")
        @JvmStatic
        val LOAD_FAILED: CloudXErrorCode = of(304, "LOAD_FAILED", "Ad failed to load.")
        @JvmStatic
        val LOAD_REJECTED_CONCURRENCY: CloudXErrorCode = of(305, "LOAD_REJECTED_CONCURRENCY", "Too many concurrent ad loads for this ad unit.")

        // Show errors (400s)
        @JvmStatic
        val AD_NOT_READY: CloudXErrorCode = of(400, "AD_NOT_READY", "Ad not ready.")
        @JvmStatic
        val AD_ALREADY_SHOWING: CloudXErrorCode = of(401, "AD_ALREADY_SHOWING", "Ad already showing.")
        @JvmStatic
        val DONT_KEEP_ACTIVITIES_ENABLED: CloudXErrorCode = of(402, "DONT_KEEP_ACTIVITIES_ENABLED", "'Don't keep activities' is enabled.")

        // Adapter errors (600s)
        @JvmStatic
        val ADAPTER_INTERNAL_ERROR: CloudXErrorCode = of(600, "ADAPTER_INTERNAL_ERROR", "Internal error.")
        @JvmStatic
        val ADAPTER_NO_FILL: CloudXErrorCode = of(601, "ADAPTER_NO_FILL", "No fill.")
        @JvmStatic
        val ADAPTER_INVALID_LOAD_STATE: CloudXErrorCode = of(602, "ADAPTER_INVALID_LOAD_STATE", "Invalid load state.")
        @JvmStatic
        val ADAPTER_INVALID_CONFIGURATION: CloudXErrorCode = of(603, "ADAPTER_INVALID_CONFIGURATION", "Invalid configuration.")
        @JvmStatic
        val ADAPTER_INVALID_SERVER_EXTRAS: CloudXErrorCode = of(604, "ADAPTER_INVALID_SERVER_EXTRAS", "Invalid server parameters for adapter.")
        @JvmStatic
        val ADAPTER_BAD_REQUEST: CloudXErrorCode = of(605, "ADAPTER_BAD_REQUEST", "Bad request.")
        @JvmStatic
        val ADAPTER_NOT_INITIALIZED: CloudXErrorCode = of(606, "ADAPTER_NOT_INITIALIZED", "Not initialized.")
        @JvmStatic
        val ADAPTER_INITIALIZATION_ERROR: CloudXErrorCode = of(607, "ADAPTER_INITIALIZATION_ERROR", "Ad network SDK failed to initialize.")
        @JvmStatic
        val ADAPTER_AD_NOT_READY: CloudXErrorCode = of(608, "ADAPTER_AD_NOT_READY", "Ad not ready.")
        /**
         * Load timeout (609), generic request timeout (610) and bid token timeout (613) are
         * distinct values, so a check for any adapter timeout must list each of them.
         */
        @JvmStatic
        val ADAPTER_LOAD_TIMEOUT: CloudXErrorCode = of(609, "ADAPTER_LOAD_TIMEOUT", "Adapter load timed out.")
        @JvmStatic
        val ADAPTER_TIMEOUT: CloudXErrorCode = of(610, "ADAPTER_TIMEOUT", "Request timed out.")
        @JvmStatic
        val ADAPTER_NO_CONNECTION: CloudXErrorCode = of(611, "ADAPTER_NO_CONNECTION", "No connection.")
        @JvmStatic
        val ADAPTER_SERVER_ERROR: CloudXErrorCode = of(612, "ADAPTER_SERVER_ERROR", "Server error.")
        @JvmStatic
        val ADAPTER_BID_TOKEN_TIMEOUT: CloudXErrorCode = of(613, "ADAPTER_BID_TOKEN_TIMEOUT", "Bid token collection timed out.")
        @JvmStatic
        val ADAPTER_BID_TOKEN_NOT_SUPPORTED: CloudXErrorCode = of(614, "ADAPTER_BID_TOKEN_NOT_SUPPORTED", "Bid token collection not supported.")
        @JvmStatic
        val ADAPTER_WEBVIEW_ERROR: CloudXErrorCode = of(615, "ADAPTER_WEBVIEW_ERROR", "WebView error.")
        @JvmStatic
        val ADAPTER_AD_EXPIRED: CloudXErrorCode = of(616, "ADAPTER_AD_EXPIRED", "Ad expired.")
        @JvmStatic
        val ADAPTER_AD_FREQUENCY_CAPPED: CloudXErrorCode = of(617, "ADAPTER_AD_FREQUENCY_CAPPED", "Ad frequency capped.")
        @JvmStatic
        val ADAPTER_REWARD_ERROR: CloudXErrorCode = of(618, "ADAPTER_REWARD_ERROR", "Reward error.")
        @JvmStatic
        val ADAPTER_MISSING_NATIVE_AD_ASSETS: CloudXErrorCode = of(619, "ADAPTER_MISSING_NATIVE_AD_ASSETS", "Missing native ad assets.")
        @JvmStatic
        val ADAPTER_MISSING_ACTIVITY: CloudXErrorCode = of(620, "ADAPTER_MISSING_ACTIVITY", "Missing activity.")
        @JvmStatic
        val ADAPTER_DISPLAY_FAILED: CloudXErrorCode = of(621, "ADAPTER_DISPLAY_FAILED", "Ad display failed.")
        /**
         * WARNING level keeps references compiling with only a warning, and the constant is still
         * built, so 622 remains taken and the next adapter code must be 623 or above.
         */
        @Deprecated(
            "Adapter init no longer hard-cancels on timeout. The soft deadline releases the " +
                "SDK init gate with no error; the underlying initialize() is left running so " +
                "the adapter SDK can finish in the background.",
            level = DeprecationLevel.WARNING,
        )
        @JvmStatic
        val ADAPTER_INITIALIZATION_TIMEOUT: CloudXErrorCode = of(622, "ADAPTER_INITIALIZATION_TIMEOUT", "Ad network SDK initialization timed out.")

        // Mediator errors (700s)
        @JvmStatic
        val MEDIATOR_INTERNAL_ERROR: CloudXErrorCode = of(700, "MEDIATOR_INTERNAL_ERROR", "Internal mediator error.")
        /**
         * Several mediator codes mirror adapter ones with a 700 base instead of 600, e.g.
         * MEDIATOR_NO_FILL 701 against ADAPTER_NO_FILL 601. A caller branching on no fill must
         * therefore test both, plus NO_FILL 302 at the load level.
         */
        @JvmStatic
        val MEDIATOR_NO_FILL: CloudXErrorCode = of(701, "MEDIATOR_NO_FILL", "No fill.")
        @JvmStatic
        val MEDIATOR_INVALID_CONFIGURATION: CloudXErrorCode = of(702, "MEDIATOR_INVALID_CONFIGURATION", "Invalid mediator configuration.")
        @JvmStatic
        val MEDIATOR_INVALID_SERVER_EXTRAS: CloudXErrorCode = of(703, "MEDIATOR_INVALID_SERVER_EXTRAS", "Invalid server parameters for mediator.")
        @JvmStatic
        val MEDIATOR_INITIALIZATION_ERROR: CloudXErrorCode = of(704, "MEDIATOR_INITIALIZATION_ERROR", "Mediator SDK failed to initialize.")
        @JvmStatic
        val MEDIATOR_AD_NOT_READY: CloudXErrorCode = of(705, "MEDIATOR_AD_NOT_READY", "Ad not ready.")
        @JvmStatic
        val MEDIATOR_TIMEOUT: CloudXErrorCode = of(706, "MEDIATOR_TIMEOUT", "Request timed out.")
        @JvmStatic
        val MEDIATOR_NO_CONNECTION: CloudXErrorCode = of(707, "MEDIATOR_NO_CONNECTION", "No connection.")
        @JvmStatic
        val MEDIATOR_DISPLAY_FAILED: CloudXErrorCode = of(708, "MEDIATOR_DISPLAY_FAILED", "Ad display failed.")

        /**
         * Each call builds a new anonymous instance holding the three arguments as read-only
         * properties. It does no validation, so correct ranges, unique codes and matching names
         * depend entirely on the call sites above.
         */
        private fun of(code: Int, name: String, description: String): CloudXErrorCode =
            object : CloudXErrorCode {
                override val code: Int = code
                override val name: String = name
                override val description: String = description
            }
    }
}
