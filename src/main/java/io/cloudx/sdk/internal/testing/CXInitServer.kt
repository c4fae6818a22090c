package io.cloudx.sdk.internal.testing

/**
 * Testing only! Do not use in production!!!
 *
 * Defines the different servers used by CloudX SDK.
 *
 * Used for testing purposes only.
 *
 * [INTERNAL]
 *
 * @param url The base URL for the initialization server.
 */
@CXInternalTestingApi
@Deprecated("Internal use only. Do not use.")
sealed class CXInitServer(val url: String) {

    /**
     * Testing only! Do not use in production!!!
     *
     * Production server.
     * Used by default.
     */
    @CXInternalTestingApi
    @Deprecated("Internal use only. Do not use.")
    object Production : CXInitServer("https://sdk.adplatform.example/config")

    /**
     * Testing only! Do not use in production!!!
     *
     * Staging server to be used during development or testing.
     */
    @CXInternalTestingApi
    @Deprecated("Internal use only. Do not use.")
    object Staging : CXInitServer("https://sdk-stage.adplatform.example/config")

    /**
     * Testing only! Do not use in production!!!
     *
     * Development server to be used during development or testing.
     */
    @CXInternalTestingApi
    @Deprecated("Internal use only. Do not use.")
    object Development : CXInitServer("https://provisioning-dev.adplatform.example/sdk")

    /**
     * Testing only! Do not use in production!!!
     * 
     * Custom server with a user-defined URL.
     *
     * @param url The custom URL for the initialization server.
     */
    @CXInternalTestingApi
    @Deprecated("Internal use only. Do not use.")
    class Custom(url: String) : CXInitServer(url)
}
