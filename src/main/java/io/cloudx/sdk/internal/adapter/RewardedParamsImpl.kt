/*
 * Bundles the inputs a rewarded ad adapter needs, including the reward it should grant, passing
 * constructor values straight through and taking the SDK version from shared constants.
 */
package io.cloudx.sdk.internal.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

internal class RewardedParamsImpl(
	override val context: Context,
	override val adUnitId: String,
	override val adm: String,
	override val serverExtras: Bundle,
	override val localExtras: Map<String, Any>,
	override val reward: CloudXReward,
	override val listener: CloudXRewardedAdapterListener,
	override val logger: CloudXLogger,
) : CloudXRewardedAdapterParams {
	/**
	 * Every params object reads the same constants, so all adapters see one SDK version.
	 */
	override val sdkVersion: String get() = SDK_VERSION
	override val sdkVersionCode: Int get() = SDK_VERSION_CODE
}
