package io.cloudx.sdk.adapter

/**
 * Values passed to each load call; the ad's own inputs come with the factory params.
 */
interface CloudXAdapterLoadParams
