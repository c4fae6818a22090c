package io.cloudx.sdk.internal.httpclient

/** Request-scoped, thread-safe record of whether this HTTP call needed a fresh connection. */
class CXConnectionState {

  @Volatile
  var newConnection: Boolean? = null

  @Volatile
  private var stamped = false

  fun headerValue(): String = if (newConnection == false) CONNECTION_STATE_REUSED else CONNECTION_STATE_NEW

  @Synchronized
  fun consumeHeaderValue(): String {
    // After the first stamp, an unknown connection state reports "reused". The very first call
    // reports "new".
    val value = if (stamped && newConnection == null) CONNECTION_STATE_REUSED else headerValue()
    // The state is reset so that a later attempt on the same request must report its connection
    // afresh.
    newConnection = null
    stamped = true
    return value
  }
}
