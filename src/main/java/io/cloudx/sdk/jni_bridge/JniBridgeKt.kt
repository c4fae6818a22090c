/*
 * Defines a private CoroutineScope helper that starts a coroutine like launch, with the same
 * defaults, but drops the returned Job so the call evaluates to Unit.
 */
@file:JvmName("JniBridgeKt")

package io.cloudx.sdk.jni_bridge

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

private fun CoroutineScope.launchUnit(
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> Unit
) {
    launch(context, start, block)
}
