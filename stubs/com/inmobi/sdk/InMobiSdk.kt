// Plain stand-in for the InMobi SDK (not the real SDK), for building and running this project.
package com.inmobi.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

fun interface SdkInitializationListener {
    fun onInitializationComplete(error: Error?)
}

object InMobiSdk {
    enum class LogLevel { NONE, ERROR, DEBUG }

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var accountId: String? = null

    @Volatile
    private var logLevel = LogLevel.NONE

    @Volatile
    private var gdprConsent: JSONObject? = null

    @Volatile
    internal var appContext: Context? = null
        private set

    @JvmStatic
    fun init(context: Context, accountId: String?, consentObject: JSONObject?, listener: SdkInitializationListener?) {
        if (accountId.isNullOrBlank()) {
            mainHandler.post { listener?.onInitializationComplete(Error("account id is blank")) }
            return
        }
        consentObject?.let { gdprConsent = it }
        appContext = context.applicationContext
        this.accountId = accountId
        mainHandler.post { listener?.onInitializationComplete(null) }
    }

    @JvmStatic
    fun isSDKInitialized(): Boolean = accountId != null

    @JvmStatic
    fun getVersion(): String = "11.4.0"

    @JvmStatic
    fun setLogLevel(level: LogLevel) {
        // Only stores the level, and nothing in this stub reads it, unlike the InMobi SDK, which
        // uses the level to decide what it logs.
        logLevel = level
    }

    @JvmStatic
    fun setPartnerGDPRConsent(consent: JSONObject?) {
        gdprConsent = consent
    }

    /** The token is built from the account id, the consent and the request extras. */
    @JvmStatic
    fun getToken(extras: Map<String, String>?, keywords: String?): String? {
        val id = accountId ?: return null
        return JSONObject()
            .put("account_id", id)
            .put("extras", JSONObject(extras.orEmpty()))
            .put("keywords", keywords)
            .put("gdpr", gdprConsent)
            .toString()
    }
}
