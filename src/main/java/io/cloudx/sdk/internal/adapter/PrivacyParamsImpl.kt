/*
 * Supplies an adapter with privacy parameters built from a context, privacy settings and a logger;
 * both extras are fixed to empty, so adapters reading them find no keys.
 */
package io.cloudx.sdk.internal.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings

internal class PrivacyParamsImpl(
	override val context: Context,
	override val settings: CloudXAdapterPrivacySettings,
	override val logger: CloudXLogger,
) : CloudXAdapterPrivacyParams {
	override val sdkVersion: String get() = SDK_VERSION
	override val sdkVersionCode: Int get() = SDK_VERSION_CODE
	/**
	 * Returns the shared empty Bundle instead of allocating a new one on each access.
	 */
	override val serverExtras: Bundle get() = Bundle.EMPTY
	override val localExtras: Map<String, Any> get() = emptyMap()
}
