/*
 * Wraps the Activity that an adapter receives when asked to show an ad.
 */
package io.cloudx.sdk.internal.adapter

import android.app.Activity
import io.cloudx.sdk.adapter.CloudXAdapterShowParams

internal class ShowParamsImpl(
	override val activity: Activity,
) : CloudXAdapterShowParams
