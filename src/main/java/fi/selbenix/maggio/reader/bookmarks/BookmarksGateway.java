package fi.selbenix.maggio.reader.bookmarks;

/**
 * Stores the user's page bookmarks for the reader; the library app hands one in.
 */
public interface BookmarksGateway {
    /**
     * Told whether an add or remove request succeeded.
     */
    interface BookmarksGatewayCallback {
        void onRequestFinished(boolean success);
    }

    /**
     * A bookmark is keyed by page number and issue UUID.
     */
    boolean isPageBookmarked(int pageNumber, String issueUuid);

    /**
     * Adding and removing answer later through the callback.
     */
    void addBookmark(int pageNumber, String title, String issueUuid, BookmarksGatewayCallback completion);

    void removeBookmark(int pageNumber, String issueUuid, BookmarksGatewayCallback completion);
}
