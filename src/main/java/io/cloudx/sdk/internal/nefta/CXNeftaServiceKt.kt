/*
 * Defines the session timeout and exposes process-wide lifecycle events as a flow. The observer is
 * registered only while the flow is collected and is removed when collection ends.
 */
@file:JvmName("CXNeftaServiceKt")

package io.cloudx.sdk.internal.nefta

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner

import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

/**
 * 30 minutes is 1,800,000 ms.
 */
internal val SESSION_TIMEOUT_MS = 30.minutes.inWholeMilliseconds

internal fun processLifecycleEvents(): Flow<Lifecycle.Event> = callbackFlow {
    val lifecycle = ProcessLifecycleOwner.get().lifecycle
    val observer = LifecycleEventObserver { _, event -> trySend(event) }
    lifecycle.addObserver(observer)
    awaitClose { lifecycle.removeObserver(observer) }
}.buffer(Channel.BUFFERED).flowOn(Dispatchers.Main.immediate)
