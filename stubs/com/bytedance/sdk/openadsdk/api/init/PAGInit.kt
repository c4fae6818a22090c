// Plain stand-in for the Pangle SDK (not the real SDK), for building and running this project.
package com.bytedance.sdk.openadsdk.api.init

import android.content.Context
import com.bytedance.sdk.openadsdk.api.bidding.PAGBiddingRequest
import com.bytedance.sdk.openadsdk.api.pagMainHandler
import org.json.JSONObject

class PAGConfig private constructor(
    val appId: String?,
    val userData: String?,
    val isDebugLog: Boolean,
    val adxId: String?,
    val isSupportMultiProcess: Boolean,
) {
    class Builder {
        private var appId: String? = null
        private var userData: String? = null
        private var debugLog = false
        private var adxId: String? = null
        private var multiProcess = false

        fun appId(appId: String?) = apply { this.appId = appId }
        fun setUserData(data: String?) = apply { userData = data }
        fun debugLog(enabled: Boolean) = apply { debugLog = enabled }
        fun setAdxId(id: String?) = apply { adxId = id }
        fun supportMultiProcess(enabled: Boolean) = apply { multiProcess = enabled }
        fun build() = PAGConfig(appId, userData, debugLog, adxId, multiProcess)
    }

    companion object {
        @Volatile
        internal var currentUserData: String? = null

        @Volatile
        internal var appIconId: Int = 0

        @JvmStatic
        fun setUserData(data: String?) {
            currentUserData = data
        }

        @JvmStatic
        fun setAppIconId(iconId: Int) {
            appIconId = iconId
        }

        /** GDPR consent: 1 consents, 0 does not. */
        @Volatile
        internal var gdprConsent: Int? = null

        /** CCPA: 1 is do not sell, 0 is sell. */
        @Volatile
        internal var doNotSell: Int? = null

        @JvmStatic
        fun setGDPRConsent(consent: Int) {
            gdprConsent = consent
        }

        @JvmStatic
        fun setDoNotSell(value: Int) {
            doNotSell = value
        }
    }
}

interface PAGBidCallback {
    fun onBiddingTokenCollected(bidToken: String)
    fun onBiddingTokenFailed(error: PAGBidError)
}

class PAGBidError(val code: Int, val message: String?)

object PAGSdk {
    interface PAGInitCallback {
        fun success()
        fun fail(code: Int, msg: String?)
    }

    @Volatile
    private var config: PAGConfig? = null

    @Volatile
    private var initSuccess = false

    @Volatile
    internal var appContext: Context? = null
        private set

    @JvmStatic
    fun init(context: Context, config: PAGConfig, callback: PAGInitCallback) {
        // The debugLog and supportMultiProcess options are kept in the config but change nothing
        // in this stub, unlike Pangle, where they turn on logging and multi-process support.
        if (config.appId.isNullOrBlank()) {
            pagMainHandler.post { callback.fail(4000, "app id is blank") }
            return
        }
        this.config = config
        appContext = context.applicationContext
        config.userData?.let { PAGConfig.currentUserData = it }
        initSuccess = true
        pagMainHandler.post { callback.success() }
    }

    @JvmStatic
    fun isInitSuccess(): Boolean = initSuccess

    @JvmStatic
    fun getSDKVersion(): String = "8.3.0.3"

    /** The token is a JSON object built from the app's config and the request. */
    @JvmStatic
    fun getBiddingToken(context: Context, request: PAGBiddingRequest, callback: PAGBidCallback) {
        val cfg = config
        if (!initSuccess || cfg == null) {
            pagMainHandler.post { callback.onBiddingTokenFailed(PAGBidError(4001, "SDK not initialized")) }
            return
        }
        // The token is readable JSON built on the device in this stub, unlike Pangle, whose
        // bidding token is an opaque string meant for its bidding servers.
        val token = JSONObject()
            .put("app_id", cfg.appId)
            .put("adx_id", request.adxId ?: cfg.adxId)
            .put("slot_id", request.slotId)
            .put("banner_size", request.bannerSize?.let { "${it.width}x${it.height}" })
            .put("package", context.packageName)
            .put("gdpr_consent", PAGConfig.gdprConsent)
            .put("do_not_sell", PAGConfig.doNotSell)
            .put("sdk_version", getSDKVersion())
            .toString()
        pagMainHandler.post { callback.onBiddingTokenCollected(token) }
    }
}
