/*
 * Keeps one FeedStylingController per key, built lazily by the factory set through setFactory;
 * invalidating a key makes the next lookup rebuild it.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log

object FeedStylingControllerHolder {
  private var factory: (() -> FeedStylingController)? = null
  private val store = HashMap<String, FeedStylingController>()

  fun getFeedStylingController(key: String): FeedStylingController {
    val f = store[key] ?: factory?.invoke()?.also {
      Log.debug("creating new FeedStylingController")
      store[key] = it
    }

    f?.let {
      return it
    }

    // Reached only when the key is uncached and no factory is set.
    throw IllegalStateException("FeedStylingControllerHolder factory not set")
  }

  fun invalidateFeedStylingController(key: String) {
    store.remove(key)
  }

  fun setFactory(factory: () -> FeedStylingController) {
    this.factory = factory
  }
}
