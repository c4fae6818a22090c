/*
 * Holds file-private key names for the bid-token and SDK-version extras.
 */
@file:JvmName("VerveBidRequestExtrasProviderKt")

package io.cloudx.adapter.verve

private const val EXTRA_BID_TOKEN = "bid_token"
private const val EXTRA_SDK_VERSION = "sdk_version"
