package io.cloudx.sdk

/**
 * Receives the outcome of [CloudX.initialize]; one of the two methods is called, on the main
 * thread, unless CXDebugConfig.deinitialize() ends the initialization first: then neither is.
 */
interface CloudXInitializationListener {

    /**
     * Initialization completed successfully.
     */
    fun onInitialized(configuration: CloudXSdkConfiguration)

    /**
     * Initialization failed; [CloudX.initialize] may be called again.
     */
    fun onInitializationFailed(cloudXError: CloudXError)
}
