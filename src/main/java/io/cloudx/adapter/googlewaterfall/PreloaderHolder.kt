package io.cloudx.adapter.googlewaterfall

import io.cloudx.adapter.googlecommon.PreloaderRegistry

/**
 * Process-singleton holding the active [PreloaderRegistry]. Adapters consult this on
 * `show` to poll the registry for a resident Google ad matching the show-time ADM.
 */
internal object PreloaderHolder {
  /**
   * Volatile makes a registry set on one thread visible to show calls on another; it may be null
   * before set or after clearing.
   */
  @Volatile
  private var current: PreloaderRegistry? = null

  fun set(registry: PreloaderRegistry?) {
    current = registry
  }

  fun get(): PreloaderRegistry? {
    return current
  }
}
