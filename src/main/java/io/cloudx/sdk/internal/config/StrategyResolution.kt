/*
 * Ties each explicit resolution case to the token strategy it selects.
 */
package io.cloudx.sdk.internal.config

enum class StrategyResolution(val strategy: TokenStrategy) {
    EXPLICIT_ON_INIT_START(TokenStrategy.ON_INIT_START),
    EXPLICIT_AFTER_INIT(TokenStrategy.AFTER_INIT),
}
