/*
 * Exception type that carries only a message for an invalid mediator config.
 */
package io.cloudx.sdk.internal.config

internal class InvalidMediatorConfigException(message: String) : Exception(message)
