package io.cloudx.sdk.internal.ads.banner

/**
 * The manager that [BannerManagerFactory] builds for one banner ad unit: the same load -> show ->
 * refresh pipeline as [AdViewManager], under its banner name.
 */
internal typealias BannerManager = AdViewManager
