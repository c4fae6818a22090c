package io.cloudx.adapter.bigo

/**
 * Key under which the Bigo bid token is placed in the bid request extras.
 */
private const val EXTRA_BID_TOKEN = "bid_token"
