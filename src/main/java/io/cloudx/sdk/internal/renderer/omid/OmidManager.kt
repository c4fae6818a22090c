package io.cloudx.sdk.internal.renderer.omid

import android.content.Context
import android.os.Looper
import com.iab.omid.library.cloudxio.Omid
import com.iab.omid.library.cloudxio.ScriptInjector
import com.iab.omid.library.cloudxio.adsession.Partner
import io.cloudx.sdk.internal.CXLogger

/**
 * Process-wide OMID facade.
 */
internal class OmidManager(private val appContext: Context) {

    private val logger = CXLogger.forComponent(TAG)
    @Volatile
    private var cachedJs: String? = null
    @Volatile
    private var cachedPartner: Partner? = null

    /** Activates the OM SDK once per process if possible. */
    fun activateIfNeeded(): Boolean {
        // Checked first so an already active SDK is reported as usable from any thread.
        if (Omid.isActive()) return true
        // Off the main thread with OMID inactive this returns false; the caller then loads HTML
        // without OMID.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Must activate from main thread; skip OMID if not active yet
            logger.e("[OMID] activateIfNeeded() called off main thread — cannot activate; skipping OMID")
            return false
        }
        return try {
            Omid.activate(appContext)
            // Returns the state after activate() rather than assuming it succeeded.
            Omid.isActive()
        } catch (e: Exception) {
            logger.e("[OMID] Activation threw unexpected exception", e)
            false
        }
    }

    /** Lazily creates and caches the OMID Partner. */
    fun partner(): Partner? {
        // Double-checked lock: the volatile read skips the lock once cached, and the second check
        // stops two threads both creating a partner.
        cachedPartner?.let { return it }
        synchronized(this) {
            cachedPartner?.let { return it }
            return try {
                Partner.createPartner(
                    "Cloudxio",
                    "4.7.0"
                ).also { cachedPartner = it }
            } catch (e: Exception) {
                logger.e("[OMID] Partner creation failed", e)
                // A failure is not cached, so the next call tries again.
                null
            }
        }
    }

    /** Reads the `omsdk_v1.js` asset and caches it when non-empty; returns null if missing or empty. */
    fun omidJavaScript(): String? {
        cachedJs?.let { return it }
        synchronized(this) {
            cachedJs?.let { return it }
            return try {
                val js = appContext.assets.open(OMSDK_ASSET_NAME).bufferedReader()
                    .use { it.readText() }
                // An empty asset is not cached, so each call re-reads the file; only non-empty JS
                // sticks.
                if (js.isNotEmpty()) {
                    cachedJs = js
                    js
                } else {
                    null
                }
            } catch (e: Exception) {
                logger.e("[OMID] Failed to load omsdk_v1.js from assets", e)
                null
            }
        }
    }

    /**
     * Injects the OM SDK JS into [html] when activation and JS are available; otherwise [OmidHtml.injected] is false and
     * the raw [html] is still usable.
     */
    fun injectOmidJsIntoHtml(html: String): OmidHtml {
        if (!activateIfNeeded()) {
            logger.w("[OMID] Activation failed; loading HTML without OMID JS")
            return OmidHtml(html, injected = false)
        }
        val js = omidJavaScript()
        // Null covers both a missing asset and a read error; either way the HTML is returned
        // unchanged.
        if (js.isNullOrEmpty()) {
            // OMID JS asset not found; loading HTML without OMID JS
            logger.w("[OMID] JS resource missing; loading HTML without OMID JS")
            return OmidHtml(html, injected = false)
        }
        return try {
            val injected = ScriptInjector.injectScriptContentIntoHtml(js, html)
            // A null from the injector is treated the same as an exception: the original markup,
            // with injected false.
            if (injected == null) {
                logger.w("[OMID] ScriptInjector returned null; loading HTML without OMID JS")
                OmidHtml(html, injected = false)
            } else {
                OmidHtml(injected, injected = true)
            }
        } catch (e: Exception) {
            logger.w("[OMID] Script injection failed; loading HTML without OMID JS", e)
            OmidHtml(html, injected = false)
        }
    }

    companion object {
        private const val TAG = "OmidManager"
        private const val OMSDK_ASSET_NAME = "omsdk_v1.js"

        @Volatile
        private var instance: OmidManager? = null

        /** Process-wide singleton accessor. */
        fun instance(context: Context): OmidManager {
            // Double-checked singleton; only the first caller's context is used, and it is turned
            // into the application context so no Activity is held.
            return instance ?: synchronized(OmidManager::class.java) {
                instance ?: OmidManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
