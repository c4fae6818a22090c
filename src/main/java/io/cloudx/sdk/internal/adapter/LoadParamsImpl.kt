package io.cloudx.sdk.internal.adapter

import io.cloudx.sdk.adapter.CloudXAdapterLoadParams

/**
 * Implementation of CloudXAdapterLoadParams.
 * Internal implementation detail for adapter params creation.
 */
@Suppress("internal_api")
internal object LoadParamsImpl : CloudXAdapterLoadParams
