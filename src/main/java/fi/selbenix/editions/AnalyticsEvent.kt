/*
 * Bundles an event id and its string parameters with an optional, nullable activity.
 */
package fi.selbenix.editions

import android.app.Activity

data class AnalyticsEvent(val name: AnalyticsEventId, val parameters: Map<String, String>, val activity: Activity?)
