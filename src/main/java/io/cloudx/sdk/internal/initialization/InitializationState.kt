/*
 * Models SDK initialization as a sealed set of three states, so a when over them needs no else
 * branch; only Initialized carries a CXSdkContext.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.CXSdkContext

/**
 * State of the SDK initialization.
 */
internal sealed class InitializationState {
    data object Uninitialized : InitializationState()

    data object Initializing : InitializationState()

    data class Initialized(val sdkContext: CXSdkContext) : InitializationState()
}
