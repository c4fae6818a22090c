package io.cloudx.adapter.googlecommon

/**
 * Result callbacks of one [WaterfallAdLoader.load]; the loader passes itself so a receiver
 * shared by several loaders can tell them apart.
 */
interface AdLoadCallbacks<in T> {
    /**
     * [response] is null when Google returned no response info for the load.
     */
    fun onLoaded(loader: WaterfallAdLoader<*>, ad: T, response: LoadedAdResponse?)
    fun onFailed(loader: WaterfallAdLoader<*>, error: LoadErrorKind, response: LoadedAdResponse?)
}
