@file:JvmName("BuildInfoProviderKt")

package io.cloudx.sdk.internal.buildinfo

/**
 * Creates production implementation of [BuildInfoProvider] interface.
 */
internal fun BuildInfoProvider(): BuildInfoProvider {
    // Each call returns a new instance.
    return BuildInfoProviderImpl()
}
