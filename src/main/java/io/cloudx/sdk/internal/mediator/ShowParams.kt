/*
 * Implements the mediator show parameters as a plain value holding the activity, placement and
 * custom data.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import io.cloudx.sdk.mediator.CloudXMediatorShowParams

internal data class ShowParams(override val activity: Activity, override val placement: String?, override val customData: String?) :
    CloudXMediatorShowParams
