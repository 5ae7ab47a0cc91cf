/*
 * Keeps one shared, mutable registry of SwiperScroller instances keyed by string.
 */
package fi.selbenix.maggio.library.ui

object AutomaticNavigationController {
    internal val swiperScrollers = mutableMapOf<String, SwiperScroller>()
}
