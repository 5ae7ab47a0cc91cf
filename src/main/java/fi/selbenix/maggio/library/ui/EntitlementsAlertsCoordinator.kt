package fi.selbenix.maggio.library.ui

import android.content.Context
import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.common.ui.AlertPresenter
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProvider
import kotlin.properties.Delegates

/**
 * Presents entitlement alerts right away when a `context` is available; otherwise keeps them
 * as pending and presents them once `context` is set.
 */
class EntitlementsAlertsCoordinator : EntitlementsWorkerEntitlementsProvider.EntitlementsAlertsListener {
    /**
     * Only the latest batch is kept; a newer alertsUpdated call overwrites an earlier unpresented
     * one.
     */
    var pendingAlerts: List<AlertDescription>? = null

    /**
     * Setting a non-null context presents pending alerts and clears the pending list, so
     * setting the context again does not present them again.
     */
    var context by Delegates.observable<Context?>(null) { _, _, context ->
        if (context != null) {
            pendingAlerts?.let { alerts ->
                pendingAlerts = null
                AlertPresenter.presentAlerts(context, alerts)
            }
        }
    }

    override fun alertsUpdated(alerts: List<AlertDescription>) {
        context?.let { context ->
            AlertPresenter.presentAlerts(context, alerts)
        } ?: run {
            pendingAlerts = alerts
        }
    }
}
