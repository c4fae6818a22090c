package io.cloudx.sdk.internal.config

/**
 * Whether token work starts when initialization begins or after it completes.
 */
enum class TokenStrategy {
    ON_INIT_START,
    AFTER_INIT,
}
