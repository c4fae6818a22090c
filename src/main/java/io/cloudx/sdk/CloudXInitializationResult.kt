package io.cloudx.sdk

/**
 * Sealed, so a when over Success and Failure needs no else branch.
 */
sealed interface CloudXInitializationResult {

    /**
     * Initialization completed successfully.
     */
    data class Success(val configuration: CloudXSdkConfiguration) : CloudXInitializationResult

    /**
     * Initialization completed with an error.
     */
    data class Failure(val error: CloudXError) : CloudXInitializationResult
}
