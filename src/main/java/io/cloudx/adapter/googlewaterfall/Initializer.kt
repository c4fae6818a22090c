package io.cloudx.adapter.googlewaterfall

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.MobileAds
import io.cloudx.adapter.googlecommon.GooglePrefetchWorker
import io.cloudx.adapter.googlecommon.PlacementConfig
import io.cloudx.adapter.googlecommon.PlacementFormat
import io.cloudx.adapter.googlecommon.PreloaderRegistry
import io.cloudx.adapter.googlecommon.WaterfallAdLoader
import io.cloudx.adapter.googlewaterfall.prefetch.AdViewLoader
import io.cloudx.adapter.googlewaterfall.prefetch.GoogleAdSource
import io.cloudx.adapter.googlewaterfall.prefetch.NativeLoader
import io.cloudx.adapter.googlewaterfall.prefetch.adSource
import io.cloudx.adapter.googlewaterfall.prefetch.appOpenPreloaderFacade
import io.cloudx.adapter.googlewaterfall.prefetch.interstitialPreloaderFacade
import io.cloudx.adapter.googlewaterfall.prefetch.rewardedPreloaderFacade
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.toCloudXError
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Initializes Google's Mobile Ads SDK from inside the CloudX adapter contract, then — only after
 * init-complete — reads Google-waterfall placements from serverExtras and starts the
 * [GooglePrefetchWorker] over the banner/MREC/native ones, plus a [PreloaderRegistry] for
 * fullscreen formats.
 */
object Initializer : CloudXAdapterInitializer() {

    private const val APP_ID_META_KEY = "com.google.android.gms.ads.APPLICATION_ID"
    private const val AD_MANAGER_APP_META_KEY = "com.google.android.gms.ads.AD_MANAGER_APP"

    /**
     * Read and written from whichever thread calls wire or unwire, so writes must be visible
     * across threads.
     */
    @Volatile
    private var lifecycleObserver: DefaultLifecycleObserver? = null

    /**
     * Placement formats prefetched by the [GooglePrefetchWorker]. Fullscreen formats are served
     * by their preloader facades in the [PreloaderRegistry] instead.
     */
    private val WORKER_FORMATS: Set<PlacementFormat> = setOf(
        PlacementFormat.Banner,
        PlacementFormat.Mrec,
        PlacementFormat.Native,
    )

    /**
     * No specific thread is required because initialize moves its own work off-main and back onto
     * the main dispatcher as needed.
     */
    override val initThreadRequirement: CloudXAdapterThreadRequirement =
        CloudXAdapterThreadRequirement.ANY

    /**
     * Coroutine dispatcher for the async metadata read and the MobileAds init wrapper.
     * Mutable so tests can replace it; defaults to `Dispatchers.IO`.
     */
    internal var ioDispatcher: CoroutineContext = Dispatchers.IO

    override fun initialize(params: CloudXAdapterInitParams) {
        val context = params.context
        val logger = params.logger
        val listener = params.listener
        val serverExtras = params.serverExtras
        // SupervisorJob so a single child failure doesn't cancel sibling work. Worker/preloader
        // don't use this scope — they manage their own.
        val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
        // Read publisher ApplicationInfo off-main. AD_MANAGER_APP is an alternate flag; when it
        // is set, APPLICATION_ID may be absent. See
        // https://developers.google.com/admob/android/quick-start
        scope.launch {
            // Any failure of the package lookup gives null metadata, which is then reported as a
            // missing APPLICATION_ID rather than propagated.
            val metaData = runCatching {
                context.packageManager
                    .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                    .metaData
            }.getOrNull()
            val appId = metaData?.getString(APP_ID_META_KEY)
            // A missing bundle or a missing or non-boolean AD_MANAGER_APP entry counts as false,
            // so only an explicit true lets a blank APPLICATION_ID pass the check.
            val isAdManagerApp = metaData?.getBoolean(AD_MANAGER_APP_META_KEY, false) ?: false
            if (appId.isNullOrBlank() && !isAdManagerApp) {
                logger.e(
                    "Google APPLICATION_ID (or AD_MANAGER_APP flag) missing from publisher manifest. " +
                        "See https://developers.google.com/admob/android/quick-start"
                )
                listener.onInitializationFailed(
                    CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toCloudXError(
                        "APPLICATION_ID or AD_MANAGER_APP missing from manifest"
                    )
                )
                return@launch
            }

            // Success is reported before MobileAds.initialize runs, so a later Google init failure
            // or missing placements never turn into an initialization failure for the caller.
            listener.onInitialized()

            // Re-init safety: shut down preloaders/workers left over from a previous init so
            // their timers don't keep running.
            withContext(Dispatchers.Main.immediate) {
                unwireProcessLifecycle()
                WorkerHolder.get()?.let {
                    logger.w("Existing GooglePrefetchWorker found; shutting down before re-init")
                    it.shutdown()
                    WorkerHolder.set(null)
                }
                PreloaderHolder.get()?.let {
                    logger.w("Existing PreloaderRegistry found; shutting down before re-init")
                    it.shutdown()
                    PreloaderHolder.set(null)
                }
            }

            val initStartedMs = SystemClock.elapsedRealtime()
            // This only catches a synchronous throw from MobileAds.initialize; in that case the
            // completion callback never fires and no preloader, worker or lifecycle observer is
            // created.
            runCatching {
                MobileAds.initialize(context) { _ ->
                    val elapsed = SystemClock.elapsedRealtime() - initStartedMs
                    // For example, a start time of 1000 and a completion time of 1350 log "in
                    // 350ms"; elapsedRealtime is unaffected by wall-clock changes.
                    logger.d("MobileAds.initialize complete (${MobileAds.getVersion()}) in ${elapsed}ms")
                    // Continue on the main dispatcher within the adapter scope before wiring
                    // placements.
                    scope.launch(Dispatchers.Main.immediate) {
                        onInitializationComplete(
                            context = context,
                            serverExtras = serverExtras,
                            logger = logger,
                        )
                    }
                }
            }.onFailure { t ->
                logger.e("MobileAds.initialize threw; Google prefetch disabled", t)
            }
        }
    }

    /**
     * Post-init wiring: read placements, start the preloader(s) for fullscreen formats, and
     * create the prefetch worker over only the banner/MREC/native placements. Any registry or
     * worker from a previous init is shut down and replaced.
     */
    internal fun onInitializationComplete(
        context: Context,
        serverExtras: Bundle?,
        logger: CloudXLogger,
    ) {
        val placements = getGoogleWaterfallPlacements(serverExtras)
        if (placements.isEmpty()) {
            logger.d("No googleWaterfallPlacements provisioned; adapter idle")
            // Workers/preloaders left over from a prior init (where placements existed) would
            // keep their observers + timers alive. Tear them down so the adapter is quiet.
            WorkerHolder.get()?.let {
                logger.w("Existing GooglePrefetchWorker found at init-complete with no placements; shutting down")
                it.shutdown()
                WorkerHolder.set(null)
            }
            PreloaderHolder.get()?.let { it.shutdown(); PreloaderHolder.set(null) }
            unwireProcessLifecycle()
            return
        }

        // Start the preloaders for fullscreen formats. Banner / MREC / native are left to the
        // worker.
        //
        // Re-init safety: if a registry already exists, shut it down before creating a new one,
        // otherwise its preloaders + timers would keep running alongside the new registry.
        PreloaderHolder.get()?.let {
            // The old registry is stopped before the new one starts, so two sets of fullscreen
            // preloaders never run at once.
            logger.w("Existing PreloaderRegistry found at init-complete; shutting down before replacing")
            it.shutdown()
        }
        val registry = PreloaderRegistry(
            facades = mapOf(
                PlacementFormat.Interstitial to interstitialPreloaderFacade(),
                PlacementFormat.Rewarded to rewardedPreloaderFacade(),
                PlacementFormat.AppOpen to appOpenPreloaderFacade(),
            ),
            logger = logger,
        )
        registry.startAll(placements)
        PreloaderHolder.set(registry)

        // Start the worker for banner / MREC / native only.
        val workerPlacements = placements.filter { it.format in WORKER_FORMATS }
        if (workerPlacements.isEmpty()) {
            logger.d("No banner/native placements; GooglePrefetchWorker not started")
            // A worker from a prior init would stay alive; shut it down so the adapter's
            // "no placements" state is consistent.
            WorkerHolder.get()?.let {
                logger.w("Existing GooglePrefetchWorker found with no banner/native placements; shutting down")
                it.shutdown()
                WorkerHolder.set(null)
            }
            unwireProcessLifecycle()
            return
        }

        logger.d("Starting GooglePrefetchWorker with ${workerPlacements.size} placements")
        val workerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        val loaderFactory: (PlacementConfig) -> WaterfallAdLoader<*> = { cfg ->
            val facade = adSource(cfg)
            when (cfg.format) {
                PlacementFormat.Banner, PlacementFormat.Mrec -> {
                    val adView = buildAdView(context, cfg, facade)
                    AdViewLoader(adView, logger, facade::request)
                }
                PlacementFormat.Native -> NativeLoader(context, cfg.adUnitId, logger, facade::request)
                // Unreachable: the worker's placement list is pre-filtered to
                // banner/mrec/native above.
                PlacementFormat.Interstitial, PlacementFormat.Rewarded, PlacementFormat.AppOpen ->
                    error("fullscreen format ${cfg.format} is served from the preloader registry")
            }
        }
        val worker = GooglePrefetchWorker(workerPlacements, logger, workerScope, loaderFactory)
        // Re-init safety: shut down any stale worker before replacing, so its scheduling and
        // observers don't leak behind.
        WorkerHolder.get()?.let {
            logger.w("Existing GooglePrefetchWorker found at init-complete; shutting down before replacing")
            it.shutdown()
        }
        WorkerHolder.set(worker)
        // The holder is set before start, so any later init-complete path can find and shut down
        // this worker even if it is still starting.
        worker.start()

        // Lifecycle brings a newly added observer up to the current process state, so if the app
        // is already in the foreground, onStart fires right away and calls resumeAll.
        wireProcessLifecycle(worker)
    }

    private fun wireProcessLifecycle(worker: GooglePrefetchWorker) {
        // ProcessLifecycleOwner must be observed from the main thread, so registration is
        // posted there. Unwiring first protects against double-wiring from a prior init.
        unwireProcessLifecycle()
        val observer = object : DefaultLifecycleObserver {
            // Resume prefetching when the app comes to the foreground, pause when it goes to
            // the background.
            override fun onStart(owner: LifecycleOwner) { worker.resumeAll() }
            override fun onStop(owner: LifecycleOwner) { worker.pauseAll() }
        }
        lifecycleObserver = observer
        runOnMain {
            ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
        }
    }

    internal fun unwireProcessLifecycle() {
        val observer = lifecycleObserver ?: return
        // The field is cleared before the removal is posted, so a second call returns early
        // instead of posting a duplicate removal.
        lifecycleObserver = null
        runOnMain {
            // Removal failures are swallowed, so teardown always completes even if the process
            // lifecycle is unavailable.
            runCatching { ProcessLifecycleOwner.get().lifecycle.removeObserver(observer) }
        }
    }

    private fun runOnMain(block: () -> Unit) {
        // The block runs inline on the main thread, so it takes effect before any code that
        // follows it in the same call.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            Handler(Looper.getMainLooper()).post(block)
        }
    }

    private fun buildAdView(context: Context, cfg: PlacementConfig, source: GoogleAdSource): BaseAdView {
        val adView = source.bannerView(context)
        adView.adUnitId = cfg.adUnitId
        // The only caller is the loader factory's banner/MREC branch, so the error branch is
        // reached only if this is called from somewhere else.
        adView.adSize = when (cfg.format) {
            PlacementFormat.Banner -> AdSize.BANNER
            PlacementFormat.Mrec -> AdSize.MEDIUM_RECTANGLE
            else -> error("buildAdView called for non-AdView format ${cfg.format}")
        }
        return adView
    }

}
