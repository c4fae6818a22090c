/*
 * Adapts the Ixnedor native ad SDK to the CloudX native adapter contract. load checks the
 * placement ID from server extras and SDK initialization, starts at most one Ixnedor request per
 * instance, and binds a load listener to that request. The listener checks the returned assets,
 * wraps them in an IxnedorCloudXNativeAd and reports success, while every failure goes through
 * completeWithError. The load, destroy and SDK callback threads share nativeAd, deliveredNativeAd,
 * destroyed and listener under stateLock. loadCompleted lets at most one terminal result reach the
 * listener, and destroy blocks any result that arrives after it.
 */
package io.cloudx.adapter.ixnedor

import android.content.Context
import android.os.Bundle

import com.ixnedor.sdk.ads.nativead.IxnedorNativeAd
import com.ixnedor.sdk.ads.nativead.NativeAdPreferences
import com.ixnedor.sdk.adsbase.Ad
import com.ixnedor.sdk.adsbase.adlisteners.AdEventListener

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A non-empty adm makes load request a bidding ad with that markup, and an empty one makes it
 * request a waterfall ad. destroy clears listener, so callbacks read it under stateLock.
 */
class IxnedorNativeAdapter(
    private val context: Context,
    private val adm: String,
    private val serverExtras: Bundle,
    @Volatile private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
    // Main-thread dispatcher handed on to the delivered native ad.
    private val dispatchOnMain: (() -> Unit) -> Unit = IxnedorNativeMainThread::run,
) : CloudXNativeAdAdapter() {

    /**
     * Holds the Ixnedor object of the current request. Callbacks compare their own request against
     * it by identity to drop stale results, and destroy clears it.
     */
    @Volatile
    private var nativeAd: IxnedorNativeAd? = null

    /**
     * Kept so that destroy can stop tracking on the ad already handed to the listener.
     */
    @Volatile
    private var deliveredNativeAd: IxnedorCloudXNativeAd? = null

    @Volatile
    private var destroyed = false

    /**
     * Guards the shared fields together, so destroy cannot run between a check and the action that
     * depends on it.
     */
    private val stateLock = Any()
    /**
     * Set by the first load that passes validation and never cleared, so each instance issues at
     * most one Ixnedor request.
     */
    private val loadStarted = AtomicBoolean(false)
    /**
     * Claimed by the first terminal outcome: a delivered ad, an error, or destroy.
     */
    private val loadCompleted = AtomicBoolean(false)

    override fun load(params: CloudXAdapterLoadParams) {
        // An unlocked fast exit. The same check is repeated under stateLock before the request is
        // published and again before it is sent.
        if (destroyed) return

        val ixnedorPlacementId = serverExtras.getIxnedorPlacementId()
        if (ixnedorPlacementId.isNullOrEmpty()) {
            logger.e("Ixnedor placement ID is null or empty")
            completeWithError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS,
                "Ixnedor placement ID is null or empty"
            )
            return
        }

        if (!Initializer.isInitialized()) {
            logger.e("Ixnedor SDK not initialized")
            completeWithError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED,
                "Ixnedor SDK not initialized"
            )
            return
        }

        // Gate on loadStarted.compareAndSet so racing calls can only start one Ixnedor request.
        if (!loadStarted.compareAndSet(false, true)) {
            logger.w("Ignoring duplicate Ixnedor native load for placement: $ixnedorPlacementId")
            return
        }

        logger.d("Loading native ad for Ixnedor placement: $ixnedorPlacementId")

        val requestedAd = IxnedorNativeAd(context)
        // Publishing the request under the lock means a concurrent destroy either clears it
        // afterwards or has already run, in which case load returns here.
        synchronized(stateLock) {
            if (destroyed) return
            nativeAd = requestedAd
        }

        val nativeAdPreferences = NativeAdPreferences().apply {
            placementId = ixnedorPlacementId

            // Optional preferences
            adsNumber = 1
            autoBitmapDownload = true
            primaryImageSize = NativeAdPreferences.NativeAdBitmapSize.SIZE340X340.ordinal
            secondaryImageSize = NativeAdPreferences.NativeAdBitmapSize.SIZE150X150.ordinal
        }

        // Load ad using bidding (loadAd with ADM) or waterfall (loadAd without ADM)
        val listenerForAd = createLoadListener(ixnedorPlacementId, requestedAd)
        // loadAd runs under the lock so destroy cannot slip in between the recheck and the
        // request. The block's value is loadAd's Boolean, and the return inside it leaves load
        // entirely.
        val loadAccepted = synchronized(stateLock) {
            if (destroyed || nativeAd !== requestedAd) return
            if (adm.isNotEmpty()) {
                logger.d("Loading bidding native ad with ADM for Ixnedor placement: $ixnedorPlacementId")
                requestedAd.loadAd(
                    nativeAdPreferences,
                    listenerForAd,
                    adm
                )
            } else {
                logger.d("Loading waterfall native ad for Ixnedor placement: $ixnedorPlacementId")
                requestedAd.loadAd(nativeAdPreferences, listenerForAd, null)
            }
        }
        // The reference is cleared only when no terminal result has been claimed and it still
        // points to this request. The error that follows is dropped if another result already won.
        if (!loadAccepted) {
            logger.e("Ixnedor native loadAd request was rejected")
            synchronized(stateLock) {
                if (!loadCompleted.get() && nativeAd === requestedAd) {
                    nativeAd = null
                }
            }

            completeWithError(
                CloudXErrorCode.ADAPTER_INTERNAL_ERROR,
                "[Ixnedor] Ixnedor native loadAd request was rejected"
            )
        }
    }

    override fun destroy() {
        logger.d("Destroying native ad for Ixnedor placement: ${serverExtras.getIxnedorPlacementId()}")
        val ad = synchronized(stateLock) {
            if (destroyed) return
            destroyed = true
            // Claiming completion here makes any callback that is still in flight unable to report
            // after destroy.
            loadCompleted.set(true)
            nativeAd = null
            listener = null
            deliveredNativeAd.also { deliveredNativeAd = null }
        }
        // Tracking is stopped outside the lock, on the wrapper taken out atomically above.
        ad?.stopTracking()
    }

    private fun createLoadListener(
        placementId: String,
        requestedAd: IxnedorNativeAd
    ) = object : AdEventListener {
            override fun onReceiveAd(ad: Ad) {
                // An unlocked stale check. Delivery rechecks the same condition under stateLock.
                if (destroyed || nativeAd !== requestedAd) {
                    logger.w("Ignoring stale Ixnedor native onReceiveAd callback")
                    return
                }

                val nativeAds = requestedAd.nativeAds
                // Only the first entry is used, which matches the adsNumber = 1 preference.
                val nativeAdDetails = nativeAds?.firstOrNull()

                if (nativeAdDetails == null) {
                    logger.e("Ixnedor native ad returned no native ad details for placement: $placementId")
                    completeWithError(
                        CloudXErrorCode.ADAPTER_NO_FILL,
                        "[Ixnedor] Native ad loaded but returned no native ad details"
                    )
                    return
                }

                if (nativeAdDetails.title.isNullOrBlank()) {
                    logger.e("Ixnedor native ad is missing its required title for placement: $placementId")
                    completeWithError(
                        CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS,
                        "[Ixnedor] Native ad missing required title"
                    )
                    return
                }

                // Only non-banner native ads require a primary image; native banner ads may be text-only.
                val isNativeBannerAd = serverExtras.getBoolean(KEY_IS_NATIVE_BANNER, false)
                if (!isNativeBannerAd && nativeAdDetails.imageBitmap == null) {
                    logger.e("Ixnedor native ad has no renderable image for placement: $placementId")
                    completeWithError(
                        CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS,
                        "[Ixnedor] Native ad has no renderable image (imageBitmap is null)"
                    )
                    return
                }

                // The lambdas read live adapter state. After destroy, isCurrentAd yields false and
                // getListener yields null, so the wrapper cannot call back into a torn-down
                // adapter.
                val cloudXNativeAd = IxnedorCloudXNativeAd(
                    context = context,
                    details = nativeAdDetails,
                    logger = logger,
                    isCurrentAd = { !destroyed && nativeAd === requestedAd },
                    getListener = { listener },
                    dispatchOnMain = dispatchOnMain
                )
                // If an error or destroy has already claimed the terminal result, the wrapper
                // built above is stopped and discarded.
                if (!loadCompleted.compareAndSet(false, true)) {
                    cloudXNativeAd.stopTracking()
                    return
                }

                // destroy may run after the claim above, so the checks are repeated under the
                // lock. Calling the listener inside the lock means destroy runs either before
                // delivery or after it, never during it.
                synchronized(stateLock) {
                    if (destroyed || nativeAd !== requestedAd) {
                        cloudXNativeAd.stopTracking()
                        return
                    }
                    logger.d("Ixnedor native ad loaded for placement: $placementId")
                    deliveredNativeAd = cloudXNativeAd
                    listener?.onNativeAdLoaded(cloudXNativeAd)
                }
            }

            override fun onFailedToReceiveAd(ad: Ad?) {
                // Failures that belong to a stale or destroyed request are dropped without
                // logging.
                if (destroyed || nativeAd !== requestedAd) {
                    return
                }
                logger.e("Ixnedor native ad failed to load for placement: $placementId")
                completeWithError(
                    resolveAdError(ad)
                )
            }
        }

    private fun completeWithError(
        code: CloudXErrorCode,
        message: String
    ) = completeWithError(code.toCloudXError(message))

    /**
     * The completion flag is consumed even when destroyed is already set, in which case the error
     * is swallowed.
     */
    private fun completeWithError(error: CloudXError) {
        // load/destroy/callback threads race; only the first terminal result is delivered.
        if (!loadCompleted.compareAndSet(false, true)) return
        synchronized(stateLock) {
            if (!destroyed) {
                listener?.onAdError(error)
            }
        }
    }

    private companion object {
        @Deprecated("Native banner flag key in server extras")
        const val KEY_IS_NATIVE_BANNER = "is_native_banner"
    }
}
