package fi.selbenix.maggio.library.ui

/**
 * One shared tracker for the whole app.
 */
object ScreenTrackerHolder {

    /*
    Singleton holding the screen tracker that is used to track current screen.
     */

    val screenTracker: ScreenTracker = ScreenTracker()
}
