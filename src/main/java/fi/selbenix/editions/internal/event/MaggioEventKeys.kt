/*
 * Holds fixed strings in one companion object: ATTRIBUTE_ constants are keys for issue, page and
 * product details, and EVENT_ constants are readable phrases naming reader actions. Nothing here
 * holds state or logic, so each value is exactly the text that any code reading these constants
 * gets.
 */
package fi.selbenix.editions.internal.event

class MaggioEventKeys {
    companion object {
        const val ATTRIBUTE_ISSUE_GUID = "IssueGuid"

        const val ATTRIBUTE_ISSUE_NAME = "IssueName"

        const val ATTRIBUTE_ISSUE_PAGE_COUNT = "IssuePageCount"

        /**
         * The string keeps the Issue prefix that the constant name drops, so code that matches by
         * string must use "IssuePageNumber".
         */
        const val ATTRIBUTE_PAGE_NUMBER = "IssuePageNumber"

        const val ATTRIBUTE_CONTENT_PAGE_NUMBER = "IssueContentPageNumber"

        const val ATTRIBUTE_ISSUE_PAGE_GUID = "IssuePageGuid"

        const val ATTRIBUTE_PAGE_TITLE = "IssuePageTitle"

        const val ATTRIBUTE_PAGE_CATEGORY = "IssuePageCategory"

        const val ATTRIBUTE_URL = "URL"

        const val ATTRIBUTE_PRODUCT = "Product"

        const val ATTRIBUTE_ORGANIZATION = "Organization"

        const val ATTRIBUTE_PRODUCT_NAME = "ProductName"

        const val ATTRIBUTE_PAGE_ANALYTICS_ID = "PageAnalyticsID"

        const val ATTRIBUTE_PRODUCT_TAG = "ProductTag"

        const val ATTRIBUTE_PAGE_VIEW_DURATION = "PageViewDuration"

        /**
         * Event values are sentences with spaces and lower-case words, unlike the CamelCase
         * attribute keys.
         */
        const val EVENT_DID_START_FILLING_CROSSWORD = "Did start filling crossword"

        const val EVENT_DID_OPEN_TOC_LIST = "Did open TOC list"

        const val EVENT_DID_CLOSE_TOC_LIST = "Did close TOC list"

        const val EVENT_DID_NAVIGATE_TO_PAGE = "Did navigate to page"

        const val EVENT_DID_NAVIGATE_TO_PAGE_GRID_VIEW = "Did navigate to page grid view"

        const val EVENT_DID_OPEN_LINK = "Page did open link"

        const val EVENT_DID_ROTATE_TO_ORIENTATION = "Did rotate to orientation"

        const val EVENT_DID_DESTROY_READING_ACTIVITY = "Did destroy reading activity"
    }
}
