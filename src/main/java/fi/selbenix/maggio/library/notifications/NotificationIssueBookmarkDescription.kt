/*
 * Holds the three values a bookmark push must carry and rejects payloads missing any of them. The
 * private constructor reads body, guid and page and throws through check when one is absent.
 * create catches that, logs it and returns null, so callers only ever get complete instances.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.Log

class NotificationIssueBookmarkDescription
private constructor(data: Map<String, String>) {

    val body: String?
    val issueGuid: String?
    val issuePage: String?

    init {
        this.body = data[KEY_BODY]
        this.issueGuid = data[KEY_ISSUE_GUID]
        this.issuePage = data[KEY_ISSUE_PAGE]

        check(
            this.body != null &&
                this.issueGuid != null &&
                this.issuePage != null
        )
    }

    fun getNotificationIdentifier(): Int {
        // The init check guarantees both fields are set, so neither hash is taken of null. Equal
        // guid and page always give equal ids.
        return issueGuid.hashCode() xor issuePage.hashCode()
    }

    companion object : PushNotificationDataHandlerDataKeyProvider {

        const val KEY_BODY = "body"
        const val KEY_ISSUE_GUID = "issue-guid"
        const val KEY_ISSUE_PAGE = "issue-page"
        const val KEY_TASK_ID = "task_id"

        fun create(data: Map<String, String>): NotificationIssueBookmarkDescription? {
            return try {
                NotificationIssueBookmarkDescription(data)
            } catch (e: Exception) {
                Log.error(e)
                null
            }
        }

        override fun getDataKeys(): Array<String> {
            return arrayOf(KEY_BODY, KEY_ISSUE_GUID, KEY_ISSUE_PAGE, KEY_TASK_ID)
        }
    }
}
