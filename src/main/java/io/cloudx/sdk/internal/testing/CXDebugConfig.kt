package io.cloudx.sdk.internal.testing

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import okhttp3.Interceptor

/**
 * Holds process-wide debug overrides read by the SDK. Only initServer,
 * syntheticBidResponseAssetPath and vastCertControlSurface carry CXInternalTestingApi at property
 * level; the others rely on the object's annotation.
 */
@CXInternalTestingApi
@Deprecated("Internal use only. Do not use.")
object CXDebugConfig {

    /**
     * Logger for this object; only deinitialize writes to it.
     */
    private val logger = CXLogger.forComponent("CXDebugConfig")

    /**
     * Controls the config init server.
     *
     * Production, Staging and Development point to the predefined servers.
     * Custom: Use [CXInitServer.Custom] to provide a custom config init server URL.
     *
     * Must be set before calling [io.cloudx.sdk.CloudX.initialize].
     */
    @CXInternalTestingApi
    @Deprecated("Internal use only. Do not use.")
    var initServer: CXInitServer = CXInitServer.Production

    /**
     * Override test mode.
     * When null, app preferences from Testing Editor are used.
     * 
     * Must be set before calling [io.cloudx.sdk.CloudX.initialize].
     */
    @Deprecated("Internal use only. Do not use.")
    var forceTestMode: Boolean? = null


    /**
     * Override package name for init config request.
     * When non-null, replaces the real package name in the init request.
     * Null = use real package name.
     * 
     * Must be set before calling [io.cloudx.sdk.CloudX.initialize].
     */
    @Deprecated("Internal use only. Do not use.")
    var packageNameOverride: String? = null

    /**
     * Asset path for synthetic bid response used in instrumentation tests.
     * 
     * When set, the bidder client will load the response from test assets instead of making a network call.
     * 
     * Asset path (e.g., "instrumentation-testing/matchedBidResponse.json") or absolute path.
     *
     * Can be changed before calling [io.cloudx.sdk.CloudX.initialize].
     */
    @Volatile
    @CXInternalTestingApi
    @Deprecated("Internal use only. Do not use.")
    var syntheticBidResponseAssetPath: String? = null


    /**
     * DEBUG-ONLY: Allow HTTP OMID verification scripts for certification testing.
     *
     * WARNING: This allows cleartext (HTTP) OMID verification script URLs which is
     * a security vulnerability. Only enable this for OMID certification testing.
     *
     * Default: false (HTTPS only)
     *
     * Can be changed before calling [io.cloudx.sdk.CloudX.initialize].
     */
    @CXInternalTestingApi
    @Deprecated("Internal use only. Do not use.")
    var allowCleartextOmidVerification: Boolean = false

    /**
     * DEBUG-ONLY: Set by the VAST cert-mode host when a VAST interstitial or
     * rewarded creative is rendered.
     *
     * null in production and in non-VAST cert runs.
     */
    @CXInternalTestingApi
    interface VastCertControlSurface {
        /**
         * The cert video player tapped the presentation-mode area (not the CTA).
         * Call on the main thread.
         */
        fun clickCta()

        /**
         * The cert host's Mute/Unmute button was clicked.
         * Call on the main thread.
         */
        fun toggleMuted()
    }

    @CXInternalTestingApi
    @Deprecated("Internal use only. Do not use.")
    var vastCertControlSurface: VastCertControlSurface? = null

    /**
     * Interceptors inserted into the ad download OkHttp client.
     *
     * Use to add custom HTTP logic at debug time.
     *
     * Can be changed before calling [io.cloudx.sdk.CloudX.initialize].
     */
    @CXInternalTestingApi
    @Deprecated("Internal use only. Do not use.")
    var debugHttpInterceptors: List<Interceptor> = emptyList()

    /**
     * DEBUG-ONLY: Deinitialize the CloudX SDK.
     *
     * WARNING: This is only to be used for testing/debugging purposes.
     * Calling this method will shut down all ongoing operations and release all resources.
     *
     * After calling this method, you must call [io.cloudx.sdk.CloudX.initialize] again to reuse the SDK.
     */
    @JvmStatic
    @CXInternalTestingApi
    @Deprecated("Internal use only. Do not use.")
    fun deinitialize() {
        // Logged before the call so the request appears in logs even if deinitialization throws.
        logger.i("deinitialize()")
        // Delegates to the current SDK instance; this object keeps every override it holds, so
        // values set before the first initialize still apply to the next one.
        return CXSdk.instance.deinitialize()
    }
}
