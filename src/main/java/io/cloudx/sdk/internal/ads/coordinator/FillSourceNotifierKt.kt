/*
 * Reports whether debug.cloudx.fillsource is "1", trying Android's SystemProperties through
 * reflection and falling back to the JVM property.
 */
@file:JvmName("FillSourceNotifierKt")

package io.cloudx.sdk.internal.ads.coordinator

internal fun readFillSourceDebugFlag(): Boolean {
    val sysProp = runCatching {
        val clazz = Class.forName("android.os.SystemProperties")
        val getter = clazz.getMethod("get", String::class.java, String::class.java)
        getter.invoke(null, "debug.cloudx.fillsource", "") as? String
    }.getOrNull()
    // An unset Android property yields "", not null, so the JVM fallback runs only when reflection
    // fails.
    val value = sysProp ?: System.getProperty("debug.cloudx.fillsource")
    return value == "1"
}
