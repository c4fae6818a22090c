package io.cloudx.sdk.internal.httpclient

/**
 * Kind of request made through the HTTP client.
 */
enum class CXRequestType {
  /**
   * CONFIG, BID and ARBITER are the only request kinds; callers handle each one.
   */
  CONFIG,
  BID,
  ARBITER,
}
