/*
 * Downloads a remote article by id and, on the UI thread, pushes it into either the single-article
 * reader or the news article fragment, chosen by a global provider flag, then reports success or
 * failure through the optional completion.
 */
package fi.selbenix.maggio.library.news.remote

import android.app.Activity
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsArticleFragment
import fi.selbenix.maggio.library.news.NewsArticleReaderFragment
import fi.selbenix.maggio.library.news.NewsArticlesTracker
import fi.selbenix.maggio.library.news.RemoteArticlesConfig
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.util.PromiseDownloaderHolder
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class NewsRemoteArticlePresenter(val config: RemoteArticlesConfig) {

    /**
     * Read once at construction; when null, the latest downloaded article is simply not recorded.
     */
    internal val articlesTracker: NewsArticlesTracker? = NewsArticlesTracker.configuredInstance;

    fun presentArticleWithId(articleId: String, activity: Activity, navigationSource: PageViewEventListener.PageViewEventNavigationSource, updateFrontTab: Boolean, userProfile: UserProfile, accessEntitlements: List<String>?, completion: ((success: Boolean) -> Unit)?): Unit {
            // A new downloader is built per call, sharing the holder's promise downloader.
            NewsArticleDownloader(config.remoteArticlesDownloadBaseUrl, PromiseDownloaderHolder.promiseDownloader())
                    .downloadArticle(articleId)
                    .successUi {
                        if (Provider.useSingleArticleReader.value!!){
                            NewsArticleReaderFragment.pushArticleFragment(activity, it, config.singleArticleDisplayConfiguration, "", navigationSource = navigationSource, paywallContext = null)
                        }
                        else{
                            // Recorded only on this path; the single-article reader branch leaves
                            // the tracker unchanged.
                            articlesTracker?.latestRemoteArticleDownloaded = it
                            NewsArticleFragment.pushNewsArticleFragmentForRemoteArticle(
                                activity, it, config.singleArticleDisplayConfiguration, navigationSource = navigationSource, updateFrontTab, userProfile, accessEntitlements)
                        }
                        completion?.invoke(true)
                    }.failUi {
                        // Any failure, from encoding, download or parsing, reaches here, and no
                        // fragment is pushed.
                        completion?.invoke(false)
                    }
    }

}
