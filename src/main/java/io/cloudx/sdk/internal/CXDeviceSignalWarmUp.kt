/*
 * Runs the warmUp() of seven device-signal providers concurrently on a dedicated pool of daemon
 * threads. Each provider runs in its own coroutine, launched from one shared scope. warmAll only
 * launches these coroutines and returns at once, without waiting for any provider to finish.
 * cancelPending cancels the child jobs of that same scope's context rather than the scope itself,
 * so it only affects warm-ups that are still running.
 */
package io.cloudx.sdk.internal

import android.content.Context
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.appsetid.AppSetIdProvider
import io.cloudx.sdk.internal.deviceinfo.MobileCarrierProvider
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.httpclient.WebViewInfoProvider
import io.cloudx.sdk.internal.state.InstallIdProvider
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Centralized warm-up for device-signal providers.
 *
 * Each provider's warmUp() is launched on a small pool of daemon threads.
 */
object CXDeviceSignalWarmUp {

    /**
     * Core and maximum pool sizes are equal, so at most four dispatched blocks run at once; any
     * further launches wait in the unbounded LinkedBlockingQueue.
     */
    private const val WARM_UP_THREADS = 4
    /**
     * Because allowCoreThreadTimeOut(true) is set, even core threads exit after ten idle seconds.
     * The pool shrinks to zero threads once warm-up goes quiet and starts threads again on the
     * next dispatch.
     */
    private const val KEEP_ALIVE_SECONDS = 10L

    /**
     * Daemon threads do not keep the JVM alive, and every thread in this pool gets the same name,
     * CXSdkWarmUp.
     */
    private val warmUpDispatcher: CoroutineDispatcher = ThreadPoolExecutor(
        WARM_UP_THREADS,
        WARM_UP_THREADS, // fixed pool
        KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
        LinkedBlockingQueue(),
        ThreadFactory { r -> Thread(r, "CXSdkWarmUp").apply { isDaemon = true } },
    ).also { it.allowCoreThreadTimeOut(true) }.asCoroutineDispatcher()

    private val warmUpScope: CoroutineScope = ThreadUtils.createScope("CXSdkWarmUp", warmUpDispatcher)

    /**
     * Launches warm-up of each device-signal provider in its own coroutine.
     */
    fun warmAll(appContext: Context) {
        // Each provider gets a separate launch, so a slow warmUp does not hold back the start of
        // the others.
        warmUpScope.launch { UserAgentProvider.instance(appContext).warmUp() }
        warmUpScope.launch { WebViewInfoProvider.instance(appContext).warmUp() }
        warmUpScope.launch { AdvertisingIdProvider.instance(appContext).warmUp() }
        warmUpScope.launch { AppSetIdProvider.instance(appContext).warmUp() }
        warmUpScope.launch { MobileCarrierProvider.instance(appContext).warmUp() }
        warmUpScope.launch { AppInfoProvider.instance(appContext).warmUp() }
        warmUpScope.launch { InstallIdProvider.instance(appContext).warmUp() }
    }

    /**
     * Cancels any warm-up jobs launched by [warmAll].
     */
    fun cancelPending() {
        warmUpScope.coroutineContext.cancelChildren()
    }
}
