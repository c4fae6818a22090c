/*
 * Builds interstitial and rewarded mediator wrappers for one mediator attempt, and turns
 * readiness, lookup and construction problems into CXResult failures instead of thrown errors.
 * Each public method first asks the readiness registry whether the named mediator is ready. It
 * then looks up that mediator's factory by name, builds params from the application context and
 * server extras, and wraps the created mediator together with the caller's lifecycle tracker. Both
 * methods run inside create: a missing readiness or factory gives MEDIATOR_INITIALIZATION_ERROR,
 * and an exception or linkage error gives MEDIATOR_INTERNAL_ERROR.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapper
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedWrapper
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.util.concurrent.CancellationException

internal class MediatorFullscreenWrapperFactory(
    context: Context,
    private val factories: MediatorFactories,
    private val readiness: MediatorReadinessRegistry,
) {
    /**
     * Only the application context is kept and handed to params, so an Activity passed to the
     * constructor is not held by this factory.
     */
    private val appContext = context.applicationContext

    fun createInterstitial(
        adUnitId: String,
        attempt: Config.MediatorAttempt,
        adLifecycleTracker: MediatorAdLifecycleTracker,
    ): CXResult<InterstitialWrapper> =
        create(attempt) {
            // Readiness is checked before the factory lookup, so a mediator that has not
            // initialized reports that reason even when a factory is registered.
            if (!readiness.isReady(attempt.mediatorName)) {
                return@create unavailable(attempt, "has not initialized")
            }
            // The lookup key is also used for the component label, so the name "Foo" gives the
            // component "FooInterstitialMediator".
            val factory = factories.interstitials[attempt.mediatorName]
                ?: return@create unavailable(attempt, "has no interstitial factory")
            InterstitialMediatorWrapper(
                cloudXAdUnitId = adUnitId,
                mediator = factory.create(
                    MediatorParamsFactory.createInterstitialParams(
                        context = appContext,
                        adUnitId = adUnitId,
                        serverExtras = attempt.mediatorExtras,
                        component = "${attempt.mediatorName}InterstitialMediator",
                    )
                ),
                adLifecycleTracker = adLifecycleTracker,
            ).toSuccess()
        }

    fun createRewarded(
        adUnitId: String,
        attempt: Config.MediatorAttempt,
        adLifecycleTracker: MediatorAdLifecycleTracker,
    ): CXResult<RewardedWrapper> =
        create(attempt) {
            if (!readiness.isReady(attempt.mediatorName)) {
                return@create unavailable(attempt, "has not initialized")
            }
            // The lookup works as in createInterstitial but uses the rewarded map, so a mediator
            // can have one kind of factory without the other.
            val factory = factories.rewardedAds[attempt.mediatorName]
                ?: return@create unavailable(attempt, "has no rewarded factory")
            RewardedMediatorWrapper(
                cloudXAdUnitId = adUnitId,
                mediator = factory.create(
                    MediatorParamsFactory.createRewardedParams(
                        context = appContext,
                        adUnitId = adUnitId,
                        serverExtras = attempt.mediatorExtras,
                        component = "${attempt.mediatorName}RewardedMediator",
                    )
                ),
                adLifecycleTracker = adLifecycleTracker,
            ).toSuccess()
        }

    /**
     * CancellationException is caught first and rethrown so that coroutine cancellation still
     * propagates. It is an Exception subclass, so the last clause would swallow it if the order
     * changed. LinkageError, such as a mediator SDK class missing at runtime, is an Error and
     * needs its own clause. Any other Error propagates.
     */
    private inline fun <T> create(
        attempt: Config.MediatorAttempt,
        block: () -> CXResult<T>,
    ): CXResult<T> =
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: LinkageError) {
            failedCreation(attempt, error)
        } catch (error: Exception) {
            failedCreation(attempt, error)
        }

    private fun unavailable(
        attempt: Config.MediatorAttempt,
        reason: String,
    ) = CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toFailure(
        message = "${attempt.mediatorName} mediator $reason",
    )

    /**
     * When the throwable has no message, the class's simple name is used instead, as in "Failed to
     * create Foo mediator: NoClassDefFoundError".
     */
    private fun failedCreation(
        attempt: Config.MediatorAttempt,
        error: Throwable,
    ) = CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure(
        message = "Failed to create ${attempt.mediatorName} mediator: ${error.message ?: error::class.java.simpleName}",
        cause = error,
    )
}
