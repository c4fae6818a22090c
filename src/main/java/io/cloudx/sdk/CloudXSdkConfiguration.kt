package io.cloudx.sdk

/**
 * App-scoped SDK configuration — opaque and data-free.
 */
interface CloudXSdkConfiguration
