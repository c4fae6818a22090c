package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorParams

/**
 * Ad parameters for interstitial ad requests.
 *
 * Implements [CloudXInterstitialMediatorParams] interface for mediation partners.
 * Provides ad unit ID and context for fullscreen ad operations.
 *
 * @property adUnitId The ad unit identifier
 * @param context The Android context required for ad operations
 */
internal class InterstitialParams(
    context: Context,
    override val adUnitId: String,
    serverExtras: Bundle,
    logger: CloudXLogger,
) : AdParams(context, serverExtras, logger), CloudXInterstitialMediatorParams
