package io.cloudx.adapter.mintegral

import com.mbridge.msdk.MBridgeSDK

/**
 * Reads the Mintegral SDK's own init state, so the initializer can tell whether another mediator
 * has already started an init. Each answer is null when the state cannot be read.
 */
internal interface MintegralForeignInitProbe {

    /**
     * True while an init started by anyone is still running.
     */
    fun isInitInFlight(sdk: MBridgeSDK): Boolean?

    /**
     * True once the SDK reports itself initialized.
     */
    fun isSdkInited(sdk: MBridgeSDK): Boolean?
}
