package io.cloudx.sdk.internal.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Runs [block] on [ThreadUtils.IODispatcher] and returns its result; for blocking I/O.
 */
internal suspend fun <T> withIOContext(block: suspend CoroutineScope.() -> T): T =
    withContext(ThreadUtils.IODispatcher, block)

/**
 * Runs [block] on [ThreadUtils.MainDispatcher] and returns its result.
 */
internal suspend fun <T> withMainContext(block: suspend CoroutineScope.() -> T): T =
    withContext(ThreadUtils.MainDispatcher, block)

/**
 * Runs [block] on [ThreadUtils.MainImmediateDispatcher]: without a re-dispatch when the caller is
 * already on the main thread.
 */
internal suspend fun <T> withMainImmediateContext(block: suspend CoroutineScope.() -> T): T =
    withContext(ThreadUtils.MainImmediateDispatcher, block)
