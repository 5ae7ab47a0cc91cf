/*
 * Process-wide slot for the current NavigationCoordinator, null until assigned.
 */
package fi.selbenix.maggio.library.ui

object NavigationCoordinatorHolder {

    var navigationCoordinator: NavigationCoordinator? = null

}
