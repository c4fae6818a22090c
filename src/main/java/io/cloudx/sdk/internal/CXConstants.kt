package io.cloudx.sdk.internal

// Device info.
const val DEVICE_OS = "Android"

// Common.
const val CLOUDX_DEFAULT_RETRY_MS = 1000L

// Status header and its values.
const val HEADER_CLOUDX_STATUS = "X-CloudX-Status"
/**
 * Expected values of the X-CloudX-Status header, compared as exact strings.
 */
const val STATUS_SDK_DISABLED = "SDK_DISABLED"
const val STATUS_ADS_DISABLED = "ADS_DISABLED"
