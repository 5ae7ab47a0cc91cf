/*
 * Copies six issue fields onto an analytics event as attributes and returns the same event, so a
 * caller can create, decorate and write it in one expression.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event

object IssueEventDecorator {
    @JvmStatic
    fun decorate(event: Event, issueAnalyticsInformation: IssueAnalyticsInformation): Event {
        event.setAttribute("IssueName", issueAnalyticsInformation.name)
        event.setAttribute("ProductTag", issueAnalyticsInformation.productTag)
        event.setAttribute("ProductName", issueAnalyticsInformation.productName)
        // The issueUuid value is sent under the key IssueGuid.
        event.setAttribute("IssueGuid", issueAnalyticsInformation.issueUuid)
        event.setAttribute("Product", issueAnalyticsInformation.product)
        event.setAttribute("Organization", issueAnalyticsInformation.organizationTag)

        return event
    }
}
