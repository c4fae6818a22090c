package io.cloudx.sdk

import android.content.Context

import androidx.startup.Initializer

import io.cloudx.sdk.internal.CXDeviceSignalWarmUp
import io.cloudx.sdk.internal.CXProcessStart
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient

/**
 * Early-init hook run by androidx.startup: records process start and warms up device signals
 * and the HTTP client host.
 */
internal class CloudXStartupInitializer : Initializer<Unit> {
    /**
     * Records process start before the warm-ups so the recorded time is not delayed by their work.
     */
    override fun create(context: Context) {
        CXProcessStart.touch()
        // Application context is used so the warm-ups do not hold the context passed by startup.
        val app = context.applicationContext
        CXDeviceSignalWarmUp.warmAll(app)
        CloudXHttpClient.prewarmUnifiedHost(app)
    }

    /**
     * Empty list means this initializer does not wait for any other androidx.startup initializer.
     */
    override fun dependencies() = emptyList<Class<out Initializer<*>>>()
}
