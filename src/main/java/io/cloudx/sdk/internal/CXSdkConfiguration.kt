package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXSdkConfiguration

/**
 * The SDK configuration handed to [io.cloudx.sdk.CloudXInitializationListener.onInitialized];
 * opaque and data-free, so one instance serves every initialization.
 */
internal object CXSdkConfiguration : CloudXSdkConfiguration
