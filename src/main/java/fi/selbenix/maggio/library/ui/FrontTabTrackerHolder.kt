/*
 * Process-wide, string-keyed map of FrontTabTracker instances; the whole map can be replaced.
 */
package fi.selbenix.maggio.library.ui

object FrontTabTrackerHolder {
    var frontTabTrackers = mutableMapOf<String, FrontTabTracker>()
}
