package io.cloudx.adapter.googlecommon

/**
 * One load of a Google ad for a placement, owned by its [PlacementController].
 */
interface WaterfallAdLoader<out T : Any> {
    /** Starts the load; the result goes to [callbacks] exactly once. */
    fun load(callbacks: AdLoadCallbacks<T>)

    /**
     * The loaded ad is handed out to an adapter: stop reporting to the controller but leave the
     * ad alive, since the adapter now owns it.
     */
    fun detachForServe()

    /** Drops the load and destroys the ad it holds. */
    fun destroy()

    /** Pauses the ad's view, if the ad kind has one. */
    fun pause() {}

    /** Resumes the ad's view, if the ad kind has one. */
    fun resume() {}
}
