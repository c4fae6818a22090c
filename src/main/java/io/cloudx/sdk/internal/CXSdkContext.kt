/*
 * Bundles the loaded Config with its ConfigService, one manager factory for each ad format (banner
 * view, interstitial, app open, rewarded, native), the telemetry trackers, privacy forwarding,
 * realized-price storage and feed, and bid token coalescing into one immutable value. Code that
 * holds this context can reach all of these through it rather than having each handed over
 * separately. Three members are nullable (arbiterService, ilrdTracker and neftaService), so every
 * consumer must handle their absence.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.internal.ads.banner.AdViewManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedManagerFactory
import io.cloudx.sdk.internal.ads.nativead.NativeManagerFactory
import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.privacy.PrivacyForwarder
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/**
 * As a data class it gets value equality and copy(), so one field can be swapped and the rest
 * shared. Two contexts are equal only when every service reference is equal.
 */
internal data class CXSdkContext(
    val config: Config,
    val configService: ConfigService,
    val adViewManagerFactory: AdViewManagerFactory,
    val interstitialManagerFactory: InterstitialManagerFactory,
    val appOpenManagerFactory: AppOpenManagerFactory,
    val rewardedManagerFactory: RewardedManagerFactory,
    val nativeManagerFactory: NativeManagerFactory,
    val eventTelemetryTracker: EventTelemetryTracker,
    val metricsTelemetryTracker: MetricsTelemetryTracker,
    val privacyForwarder: PrivacyForwarder,
    val arbiterService: ArbiterService?,

    val ilrdTracker: IlrdTracker?,
    val realizedPriceStore: RealizedPriceStore,
    val realizedPriceFeed: RealizedPriceFeed,

    /** Nefta service handle; may be null. */
    val neftaService: CXNeftaService?,

    val bidTokenCoalescer: BidTokenCollectionCoalescer
)
