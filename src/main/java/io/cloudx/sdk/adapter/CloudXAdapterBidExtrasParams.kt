package io.cloudx.sdk.adapter

import io.cloudx.sdk.CloudXAdFormat

interface CloudXAdapterBidExtrasParams : CloudXAdapterParams {

    /**
     * CloudX ad unit ID the bid request is made for.
     */
    val adUnitId: String

    val adFormat: CloudXAdFormat

    val listener: CloudXAdapterBidExtrasListener
}
