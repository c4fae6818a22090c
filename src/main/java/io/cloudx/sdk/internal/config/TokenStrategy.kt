package io.cloudx.sdk.internal.config

/**
 * Whether token work starts when initialization begins or after it completes.
 */
enum class TokenStrategy {
    ON_INIT_START,
    AFTER_INIT,
}

/**
 * Strategy of a bidder whose config entries name none.
 */
internal val DEFAULT_TOKEN_STRATEGY = TokenStrategy.AFTER_INIT
