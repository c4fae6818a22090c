/*
 * Input to a mediator's show call: the Activity plus optional placement and custom data.
 */
package io.cloudx.sdk.mediator

import android.app.Activity

interface CloudXMediatorShowParams {

    val activity: Activity

    val placement: String?

    val customData: String?
}
