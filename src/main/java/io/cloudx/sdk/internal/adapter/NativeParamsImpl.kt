/*
 * Carries what a native ad adapter needs to load a creative: constructor values pass straight
 * through, and the SDK version fields come from shared constants.
 */
package io.cloudx.sdk.internal.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams

internal class NativeParamsImpl(
	override val context: Context,
	override val adUnitId: String,
	override val adm: String,
	override val serverExtras: Bundle,
	override val localExtras: Map<String, Any>,
	override val listener: CloudXNativeAdAdapterListener,
	override val logger: CloudXLogger,
) : CloudXNativeAdAdapterParams {
	/**
	 * The getters read the shared constants on each access instead of storing them per instance.
	 */
	override val sdkVersion: String get() = SDK_VERSION
	override val sdkVersionCode: Int get() = SDK_VERSION_CODE
}
