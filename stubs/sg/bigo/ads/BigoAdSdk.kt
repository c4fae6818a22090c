// Plain stand-in for the Bigo Ads SDK (not the real SDK), for building and running this project.
package sg.bigo.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import sg.bigo.ads.api.AdConfig

enum class ConsentOptions { GDPR, CCPA, LGPD, COPPA }

object BigoAdSdk {
    fun interface InitListener {
        fun onInitialized()
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var config: AdConfig? = null

    @Volatile
    internal var appContext: Context? = null
        private set

    private val consents = java.util.concurrent.ConcurrentHashMap<ConsentOptions, Boolean>()

    /** A blank app id leaves the SDK uninitialized; the listener is called in both cases, as the real SDK does. */
    @JvmStatic
    fun initialize(context: Context, config: AdConfig, listener: InitListener?) {
        // This stub makes no network call here, while Bigo Ads contacts its servers during
        // initialization.
        if (!config.appId.isNullOrBlank()) {
            appContext = context.applicationContext
            this.config = config
        }
        mainHandler.post { listener?.onInitialized() }
    }

    @JvmStatic
    fun isInitialized(): Boolean = config != null

    /** The token is built from the app id, the package and the consents; null before init. */
    @JvmStatic
    fun getBidderToken(): String? {
        val cfg = config ?: return null
        return org.json.JSONObject()
            .put("app_id", cfg.appId)
            .put("package", appContext?.packageName)
            .put("consents", org.json.JSONObject(consents.mapKeys { it.key.name }))
            .toString()
    }

    @JvmStatic
    fun setUserConsent(context: Context, option: ConsentOptions, consent: Boolean) {
        consents[option] = consent
    }
}
