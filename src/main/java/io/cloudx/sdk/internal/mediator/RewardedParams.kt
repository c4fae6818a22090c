/*
 * Holds the rewarded mediator's parameters: it adds the ad unit ID and passes context, server
 * extras and logger to AdParams.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.mediator.CloudXRewardedMediatorParams

internal class RewardedParams(
    context: Context,
    override val adUnitId: String,
    serverExtras: Bundle,
    logger: CloudXLogger
) : AdParams(context, serverExtras, logger), CloudXRewardedMediatorParams
