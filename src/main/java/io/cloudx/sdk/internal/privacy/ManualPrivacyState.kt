/*
 * Process-wide store for consent and do-not-sell flags set by the app, which tells a single
 * callback and then any registered listeners whenever either flag is assigned.
 */
package io.cloudx.sdk.internal.privacy

object ManualPrivacyState {

    @Volatile
    var hasUserConsent: Boolean? = null
        set(value) {
            // Every assignment notifies, even one that repeats the stored value.
            field = value
            notifyChanged()
        }

    @Volatile
    var isDoNotSell: Boolean? = null
        set(value) {
            field = value
            notifyChanged()
        }

    /** Single change callback, invoked before the listeners added via [addOnChangedListener]. */
    @Volatile
    var onChanged: (() -> Unit)? = null

    private val onChangedListeners = mutableListOf<() -> Unit>()

    fun addOnChangedListener(listener: () -> Unit) {
        synchronized(onChangedListeners) {
            // A listener already present is not added again, so it runs at most once per change.
            if (!onChangedListeners.contains(listener)) {
                onChangedListeners.add(listener)
            }
        }
    }

    fun removeOnChangedListener(listener: () -> Unit) {
        synchronized(onChangedListeners) { onChangedListeners.remove(listener) }
    }

    private fun notifyChanged() {
        onChanged?.invoke()
        // Listeners run on a copy taken under the lock, so one can add or remove listeners while
        // running.
        synchronized(onChangedListeners) { onChangedListeners.toList() }.forEach { it() }
    }

    fun clear() {
        onChanged = null
        // Listeners are dropped before the flags are reset, so the two resets below notify nobody.
        synchronized(onChangedListeners) { onChangedListeners.clear() }
        hasUserConsent = null
        isDoNotSell = null
    }
}
