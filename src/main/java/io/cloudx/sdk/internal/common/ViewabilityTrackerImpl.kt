/*
 * Tracks whether one Android view is viewable, what share of it is exposed, and whether it has
 * earned a single qualified impression. Attach, window-focus and pre-draw listeners registered in
 * init all lead to refreshViewability, with pre-draw calls throttled through a delayed job. The
 * attach state picks the view tree's lifecycle owner, whose resume and pause events feed
 * isLifecycleResumed. Three state flows combine into isViewable. All coroutine work runs on
 * Dispatchers.Main, and destroy removes the listeners and cancels the jobs.
 */
package io.cloudx.sdk.internal.common

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewTreeLifecycleOwner
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

internal class ViewabilityTrackerImpl(
    private val view: View,
    scope: CoroutineScope
) : ViewabilityTracker {

    private companion object {
        /**
         * At least half of the view's area must be inside its global visible rect to qualify.
         */
        private const val QUALIFIED_IMPRESSION_VISIBLE_RATIO = 0.5f
        /**
         * The qualifying visibility must hold for this long before the impression is emitted.
         */
        private val QUALIFIED_IMPRESSION_DELAY = 1.seconds
        private val VISIBILITY_THROTTLE_INTERVAL = 200.milliseconds
    }

    /**
     * Adding Dispatchers.Main keeps the parent's Job, so the collectors and delayed jobs stay tied
     * to the caller's scope while touching the view only on the main thread.
     */
    private val scope = scope + Dispatchers.Main

    /**
     * Reused buffer that each getGlobalVisibleRect call overwrites, so its contents are valid only
     * right after the latest call.
     */
    private val globalVisibleRect = Rect(0, 0, 0, 0)
    private var isVisibilityCheckScheduled = false
    private var visibilityCheckJob: Job? = null
    private var qualifiedImpressionFired = false
    private var qualifiedImpressionJob: Job? = null
    /**
     * Reused buffer filled by getLocationOnScreen in calculateExposure and read by
     * calculateRotatedExposure.
     */
    private val viewLocationOnScreen = IntArray(2)

    /**
     * Seeded from the current state because the attach listener reports only later changes; it
     * must be declared before the flows below, whose initializers call hasRuntimeVisibility, which
     * reads it.
     */
    private val isAttached = MutableStateFlow(view.isAttachedToWindow)
    private var currentLifecycleOwner: LifecycleOwner? = null
    // null while no lifecycle owner is known; only an explicit false counts as paused
    private val isLifecycleResumed = MutableStateFlow<Boolean?>(null)
    private val isEnoughAreaVisible = MutableStateFlow(isEnoughAreaVisible())
    private val isWindowVisible = MutableStateFlow(hasRuntimeVisibility())

    private val _isViewable = MutableStateFlow(false)
    override val isViewable: StateFlow<Boolean> = _isViewable.asStateFlow()

    private val _exposure = MutableStateFlow(ViewExposure.none)
    override val exposure: StateFlow<ViewExposure> = _exposure.asStateFlow()

    /**
     * With replay = 1, a collector that subscribes after the impression still receives it.
     */
    private val _qualifiedImpression = MutableSharedFlow<Unit>(replay = 1)
    override val qualifiedImpression: SharedFlow<Unit> = _qualifiedImpression.asSharedFlow()

    /**
     * A StateFlow delivers its current value first, so an already attached view gets its lifecycle
     * owner right away; on detach, null drops the owner and its observer.
     */
    private val lifecycleOwnerUpdateJob = isAttached.onEach { attached ->
        setCurrentLifecycleOwner(if (attached) ViewTreeLifecycleOwner.get(view) else null)
    }.launchIn(this.scope)

    /**
     * Treating null as resumed means a view with no lifecycle owner is never held back by
     * lifecycle. For example, true, true, null gives true, but true, true, false gives false.
     * Exposure and the impression timer are refreshed here because a lifecycle change alone never
     * goes through refreshViewability.
     */
    private val isViewableJob = combine(
        isWindowVisible,
        isEnoughAreaVisible,
        isLifecycleResumed,
    ) { visible, enoughArea, resumed -> visible && enoughArea && resumed != false }.onEach { visible ->
        _isViewable.value = visible
        _exposure.value = calculateExposure()
        updateQualifiedImpression()
    }.launchIn(this.scope)

    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> isLifecycleResumed.value = true
            Lifecycle.Event.ON_PAUSE -> isLifecycleResumed.value = false
            else -> Unit
        }
    }

    private fun setCurrentLifecycleOwner(value: LifecycleOwner?) {
        // The previous owner is captured before the field is overwritten, so its observer can
        // still be removed.
        currentLifecycleOwner.let { lifecycleOwner ->
            if (lifecycleOwner != value) {
                currentLifecycleOwner = value
                lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
                // Seeds the state from the new owner before observing it; a null owner yields
                // null, which is not treated as paused.
                isLifecycleResumed.value = value?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED)
                value?.lifecycle?.addObserver(lifecycleObserver)
            }
        }
    }

    private val onWindowAttachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            isAttached.value = true
            refreshViewability()
        }

        override fun onViewDetachedFromWindow(v: View) {
            isAttached.value = false
            refreshViewability()
        }

    }

    /**
     * Losing or gaining window focus changes hasRuntimeVisibility, so everything is recomputed.
     */
    private val onWindowFocusChangeListener = ViewTreeObserver.OnWindowFocusChangeListener {
        refreshViewability()
    }

    private val onPreDrawListener = ViewTreeObserver.OnPreDrawListener {
        scheduleVisibilityCheck()
        // Returning true lets the pending draw go ahead.
        true
    }

    init {
        view.addOnAttachStateChangeListener(onWindowAttachListener)
        view.viewTreeObserver.addOnWindowFocusChangeListener(onWindowFocusChangeListener)
        view.viewTreeObserver.addOnPreDrawListener(onPreDrawListener)
    }

    /**
     * Clearing the owner removes the lifecycle observer and resets the lifecycle state to null.
     * qualifiedImpressionFired is left set.
     */
    override fun destroy() {
        view.removeOnAttachStateChangeListener(onWindowAttachListener)
        view.viewTreeObserver.apply {
            removeOnPreDrawListener(onPreDrawListener)
            removeOnWindowFocusChangeListener(onWindowFocusChangeListener)
        }
        setCurrentLifecycleOwner(null)
        isViewableJob.cancel()
        lifecycleOwnerUpdateJob.cancel()
        visibilityCheckJob?.cancel()
        qualifiedImpressionJob?.cancel()
    }

    // Throttles pre-draw callbacks so visibility is recomputed at most once per interval
    private fun scheduleVisibilityCheck() {
        // While a check is pending, further pre-draw calls are dropped, so frames arriving every
        // 16 ms lead to at most one refresh per 200 ms.
        if (isVisibilityCheckScheduled) {
            return
        }

        isVisibilityCheckScheduled = true
        visibilityCheckJob = scope.launch {
            delay(VISIBILITY_THROTTLE_INTERVAL)
            // The flag is cleared before refreshing so the next pre-draw can schedule a new check.
            isVisibilityCheckScheduled = false
            refreshViewability()
        }
    }

    private fun refreshViewability() {
        isWindowVisible.value = hasRuntimeVisibility()
        // Only a non-empty visible rect is required here, not the 0.5 ratio. Equal values do not
        // re-trigger the combine, so exposure and the impression timer are updated directly below.
        isEnoughAreaVisible.value = isEnoughAreaVisible()
        _exposure.value = calculateExposure()
        updateQualifiedImpression()
    }

    private fun isEnoughAreaVisible(): Boolean {
        return hasRuntimeVisibility() && view.getGlobalVisibleRect(globalVisibleRect)
    }

    private fun calculateExposure(): ViewExposure {
        val hasRuntimeVisibility = hasRuntimeVisibility()
        // A null lifecycle state counts as resumed, as in the combine.
        val isLifecycleResumed = isLifecycleResumed.value != false

        if (!hasRuntimeVisibility || !isLifecycleResumed || !view.getGlobalVisibleRect(globalVisibleRect)
        ) {
            return ViewExposure.none
        }

        view.getLocationOnScreen(viewLocationOnScreen)

        val rotation = ViewScreenGeometry.totalAxisAlignedRotationOf(view)
        if (rotation != null && rotation != 0) {
            return calculateRotatedExposure(rotation)
        }

        // Subtracting the screen position gives offsets from the view's top-left, clamped to its
        // bounds. Example: a 300x400 view at (100,200) with visible rect (100,300)-(400,600) gives
        // left 0, top 100, right 300, bottom 400, so 300x300 is visible, which is 90000/120000 =
        // 75%.
        val visibleLeft = (globalVisibleRect.left - viewLocationOnScreen[0]).coerceIn(0, view.width)
        val visibleTop = (globalVisibleRect.top - viewLocationOnScreen[1]).coerceIn(0, view.height)
        val visibleRight = (globalVisibleRect.right - viewLocationOnScreen[0]).coerceIn(0, view.width)
        val visibleBottom = (globalVisibleRect.bottom - viewLocationOnScreen[1]).coerceIn(0, view.height)

        val visibleWidth = (visibleRight - visibleLeft).coerceAtLeast(0)
        val visibleHeight = (visibleBottom - visibleTop).coerceAtLeast(0)

        // Long multiplication keeps large width and height products from overflowing Int.
        val visibleArea = visibleWidth.toLong() * visibleHeight.toLong()

        val totalArea = view.width.toLong() * view.height.toLong()

        // Also stops a zero-sized view from causing a division by zero.
        if (totalArea <= 0L || visibleArea <= 0L) {
            return ViewExposure.none
        }

        val percent = ((visibleArea.toFloat() / totalArea.toFloat()) * 100f).coerceIn(0f, 100f)
        return ViewExposure(
            exposedPercentage = percent,
            visibleRectangle = ViewExposureRectangle(
                left = visibleLeft,
                top = visibleTop,
                width = visibleWidth,
                height = visibleHeight
            )
        )
    }

    /**
     * Reads viewLocationOnScreen and globalVisibleRect as calculateExposure filled them just
     * before, so it must only be called from there.
     */
    private fun calculateRotatedExposure(totalRotation: Int): ViewExposure {
        val footprint = ViewScreenGeometry.screenFootprintOf(
            viewLocationOnScreen,
            view.width,
            view.height,
            totalRotation
        )
        // A null mapping means nothing visible could be placed in the view's own coordinates.
        val visibleInLocal = ViewScreenGeometry.mapVisibleRectToLocal(
            globalVisibleRect,
            footprint,
            totalRotation,
            view.width,
            view.height
        )
            ?: return ViewExposure.none
        val totalArea = view.width.toLong() * view.height.toLong()
        val visibleArea = visibleInLocal.width.toLong() * visibleInLocal.height.toLong()
        if (totalArea <= 0L || visibleArea <= 0L) {
            return ViewExposure.none
        }
        val percent = ((visibleArea.toFloat() / totalArea.toFloat()) * 100f).coerceIn(0f, 100f)
        return ViewExposure(
            exposedPercentage = percent,
            visibleRectangle = visibleInLocal,
        )
    }

    // Emits once after the view has stayed sufficiently visible for the qualifying delay
    private fun updateQualifiedImpression() {
        // After it fires once, the impression is never re-armed for this tracker.
        if (qualifiedImpressionFired) {
            return
        }

        // Dropping below the ratio cancels the pending timer, so the 1 second must pass without
        // any refresh seeing the view under the threshold.
        if (!isQualifiedImpressionVisible()) {
            qualifiedImpressionJob?.cancel()
            qualifiedImpressionJob = null
            return
        }

        // A running timer keeps its original start time.
        if (qualifiedImpressionJob != null) {
            return
        }

        qualifiedImpressionJob = scope.launch {
            delay(QUALIFIED_IMPRESSION_DELAY)
            // Cleared first so that a later refresh can start a fresh timer if the final check
            // fails.
            qualifiedImpressionJob = null

            if (!qualifiedImpressionFired && isQualifiedImpressionVisible()) {
                qualifiedImpressionFired = true
                _qualifiedImpression.emit(Unit)
            }
        }
    }

    private fun isQualifiedImpressionVisible(): Boolean {
        if (!hasRuntimeVisibility() || isLifecycleResumed.value == false) {
            return false
        }

        if (!view.getGlobalVisibleRect(globalVisibleRect)) {
            return false
        }

        // Unlike calculateExposure, the raw visible rect size is used without clamping to the
        // view's bounds. Example: a 300x400 view showing 300x200 gives a ratio of 0.5, which
        // qualifies.
        val visibleWidth = (globalVisibleRect.right - globalVisibleRect.left).coerceAtLeast(0)
        val visibleHeight = (globalVisibleRect.bottom - globalVisibleRect.top).coerceAtLeast(0)
        val visibleArea = visibleWidth.toLong() * visibleHeight.toLong()
        val totalArea = view.width.toLong() * view.height.toLong()

        return totalArea > 0L &&
            visibleArea.toFloat() / totalArea.toFloat() >= QUALIFIED_IMPRESSION_VISIBLE_RATIO
    }

    /**
     * Requires the view to be attached, shown, in a window with focus, and to have a non-zero
     * size.
     */
    private fun hasRuntimeVisibility() = isAttached.value && view.isShown && view.hasWindowFocus() && view.width > 0 && view.height > 0
}
