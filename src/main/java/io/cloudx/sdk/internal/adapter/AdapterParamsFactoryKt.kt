/*
 * Holds the SDK version string and numeric code copied into adapter params.
 */
@file:JvmName("AdapterParamsFactoryKt")

package io.cloudx.sdk.internal.adapter

internal const val SDK_VERSION = "4.7.0"

internal const val SDK_VERSION_CODE = 4007000
