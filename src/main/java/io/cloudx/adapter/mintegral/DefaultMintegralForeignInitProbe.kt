/*
 * Reads two private SDK state flags by reflection and returns null instead of a guess when a field
 * is absent, unreadable or of an unexpected type, giving callers a three-way answer. A found Field
 * is cached in a volatile slot; a missing one stays null and is searched again on every call.
 */
package io.cloudx.adapter.mintegral

import com.mbridge.msdk.MBridgeSDK

import java.lang.reflect.Field
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Default implementation that reads SDK internal flags via reflection (if present).
 */
internal class DefaultMintegralForeignInitProbe : MintegralForeignInitProbe {

    @Volatile private var initStartedField: Field? = null
    @Volatile private var sdkInitedField: Field? = null

    private val fieldResolveLock = Any()

    /**
     * getBoolean needs a field that converts to boolean; if it throws for any reason, the answer
     * is null.
     */
    override fun isInitInFlight(sdk: MBridgeSDK): Boolean? {
        val f = resolveInitStarted(sdk) ?: return null
        return try {
            f.getBoolean(sdk)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Only an AtomicBoolean value is understood; a plain boolean or any other type gives null, not
     * false.
     */
    override fun isSdkInited(sdk: MBridgeSDK): Boolean? {
        val f = resolveSdkInited(sdk) ?: return null
        return try {
            when (val v = f.get(sdk)) {
                is AtomicBoolean -> v.get()
                else -> null
            }
        } catch (_: Throwable) {
            null
        }
    }

    private fun resolveInitStarted(sdk: MBridgeSDK): Field? =
        resolveField(sdk, "isInitStarted") { initStartedField }

    private fun resolveSdkInited(sdk: MBridgeSDK): Field? =
        resolveField(sdk, "sdkInited") { sdkInitedField }

    private inline fun resolveField(sdk: MBridgeSDK, name: String, cached: () -> Field?): Field? {
        // Cached
        cached()?.let { return it }
        // Resolve once
        return synchronized(fieldResolveLock) {
            // The second check inside the lock lets a thread that waited reuse a Field another
            // thread has just stored.
            cached() ?: run {
                // Walk up the hierarchy looking for exact field name
                val field = generateSequence(sdk.javaClass as Class<*>?, Class<*>::getSuperclass)
                    .mapNotNull { cls ->
                        try {
                            cls.getDeclaredField(name).apply { isAccessible = true }
                        } catch (_: Throwable) {
                            null
                        }
                    }
                    .firstOrNull()
                // Only these two names have cache slots; any other name would be resolved each
                // time.
                when (name) {
                    "isInitStarted" -> initStartedField = field
                    "sdkInited" -> sdkInitedField = field
                }
                field
            }
        }
    }
}
