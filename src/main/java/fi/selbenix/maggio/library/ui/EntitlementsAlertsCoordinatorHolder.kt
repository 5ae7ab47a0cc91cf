/*
 * Process-wide single EntitlementsAlertsCoordinator, shared through this object.
 */
package fi.selbenix.maggio.library.ui

object EntitlementsAlertsCoordinatorHolder {
    val entitlementsAlertsCoordinator = EntitlementsAlertsCoordinator()
}
