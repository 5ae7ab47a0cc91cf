/*
 * Holds one shared BookmarksProvider for the process. bookmarksProvider() returns null until
 * configure is called. Each configure call builds a new provider, which reloads the saved
 * bookmarks and starts with no pending edits and no ETag.
 */
package fi.selbenix.maggio.library.bookmarks

import android.content.SharedPreferences
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import java.net.URL

object BookmarksProviderHolder {

    private var _bookmarksProvider: BookmarksProvider? = null

    fun bookmarksProvider(): BookmarksProvider? {
        return _bookmarksProvider
    }

    fun configure(url: URL, downloadQueue: IUrlDownloadQueue, preferences: SharedPreferences, userProfile: UserProfile, authorizationTokenRefresher: AuthorizationTokenRefresher) {
        _bookmarksProvider = BookmarksProvider(url, downloadQueue, preferences, userProfile, authorizationTokenRefresher)
    }
}
