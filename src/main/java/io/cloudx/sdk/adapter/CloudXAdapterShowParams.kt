/*
 * Values passed to each show call: the activity to show in.
 */
package io.cloudx.sdk.adapter

import android.app.Activity

interface CloudXAdapterShowParams {

    val activity: Activity
}
