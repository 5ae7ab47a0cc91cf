/*
 * Gives each screen the user navigates to a random UUID and adds it through LibraryAnalytics as
 * the external attribute ScreenId.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.ui.ScreenTracker
import java.util.UUID

class ScreenIdCoordinator : ScreenTracker.ScreenTrackerListener {

    override fun onUserNavigatedToNewScreen() {
        val screenId = UUID.randomUUID().toString()
        val attr = mapOf("ScreenId" to screenId)
        LibraryAnalytics.addExternalAttributes(attr)
    }

}
