/*
 * Returns the given flag unchanged when invoked.
 */
package io.cloudx.sdk.internal.renderer.vast

internal class PostLoadErrorFlag {
    suspend operator fun invoke(value: Boolean): Boolean = value
}
