/*
 * Declares the connection-state header and its values, plus helpers that attach a new
 * CXConnectionState tag to requests.
 */
@file:JvmName("CXConnectionStateKt")

package io.cloudx.sdk.internal.httpclient

import okhttp3.Request

const val HEADER_CONNECTION_STATE = "X-CloudX-Conn"
const val CONNECTION_STATE_NEW = "new"
const val CONNECTION_STATE_REUSED = "reused"

fun Request.Builder.markInternal(): Request.Builder =
  tag(CXConnectionState::class.java, CXConnectionState())

fun Request.withFreshConnectionState(): Request {
  // Untagged requests are returned unchanged, and tagged ones get a fresh state object.
  if (tag(CXConnectionState::class.java) == null) return this
  return newBuilder()
    .markInternal()
    .build()
}
