/*
 * Process-wide in-memory map from URL to NewsFeed; setting an existing URL replaces its feed.
 */
package fi.selbenix.maggio.library.news

internal object NewsResponseStore {
    private val responses = HashMap<String, NewsFeed>()

    fun getResponse(url: String): NewsFeed? {
        return responses[url]
    }

    fun setResponse(url: String, feed: NewsFeed) {
        responses[url] = feed
    }
}
