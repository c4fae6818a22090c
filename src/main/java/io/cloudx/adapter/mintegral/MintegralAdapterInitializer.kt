/*
 * Decides whether the Mintegral SDK is ready, from Initializer's flag or the SDK's load status.
 */
package io.cloudx.adapter.mintegral

import com.mbridge.msdk.MBridgeSDK
import com.mbridge.msdk.out.MBridgeSDKFactory

fun mbridgeStatusCompleted(mbridgeSDK: MBridgeSDK? = null): Boolean {
    return try {
        (mbridgeSDK ?: MBridgeSDKFactory.getMBridgeSDK()).status ==
            MBridgeSDK.PLUGIN_LOAD_STATUS.COMPLETED
    } catch (_: Throwable) {
        // Any throwable counts as not ready.
        false
    }
}

fun isMintegralSdkInitialized() =
    Initializer.initialized.get() || mbridgeStatusCompleted()
