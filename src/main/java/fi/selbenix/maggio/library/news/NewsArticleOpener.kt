/*
 * Opens news articles on screen, choosing between a remote presenter, a single-article reader and
 * the swipeable article view. openArticleId looks the id up through PushNewsArticleProvider,
 * builds a NewsAccess for the feed config it returns and refreshes it before choosing a path, so
 * each of its pushes happens inside the refresh callback. openRemoteArticle skips the lookup and
 * the access refresh and passes null entitlements. groupIdForFeedUrl maps a feed URL to its tab
 * group name through the app config, and the shared paywall is read from NewsPaywallHolder once,
 * when the opener is built.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener.PageViewEventNavigationSource
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.ui.SignInCallbacks

class NewsArticleOpener(
    private val newsArticleProvider: PushNewsArticleProvider,
    private val userProfile: UserProfile,
    private val localeContext: LocaleContext,
    private val signInCallbacks: SignInCallbacks,
    private val activity: Activity,
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?,
    private val newsAccessProvider: (NewsFeedClientConfiguration?) -> NewsAccess,
) {

    /**
     * Captured once when the opener is created; this same value goes into every paywall context
     * and article push made by this instance.
     */
    private val paywall = NewsPaywallHolder.paywall

    /**
     * Returns null when there is no app config, when no tab's news feed URL equals url, or when no
     * group holds that tab. Example: a url matching a feed tab with identifier X yields the name
     * of the first group whose hasTabId(X) is true.
     */
    private fun groupIdForFeedUrl(url: String?): String? {
        val appConfig = userProfile.appConfig ?: return null
        val tabGroups = appConfig.tabGroups
        // Without tab groups the library group is used
        if (tabGroups == null) return "_richie_library_"
        val feedTab = appConfig.tabConfigurations?.find { it.newsFeedConfig?.url == url } ?: return null
        return tabGroups.find { it.hasTabId(feedTab.identifier) }?.name
    }

    /**
     * Contentless articles are fetched again by publisher id through the remote presenter, while
     * others are pushed directly. When remoteArticlesPresenter is null and the article is
     * contentless, completion is never called.
     */
    fun openRemoteArticle(article: NewsArticle, completion: (Boolean) -> Unit) {
        if (article.isContentless()) {
            remoteArticlesPresenter?.presentArticleWithId(
                articleId = article.publisherId,
                activity = activity,
                navigationSource = SECTION_FRONT,
                updateFrontTab = false,
                userProfile = userProfile,
                accessEntitlements = null,
                completion = completion
            )
        } else {
            // The single-article reader is used only when the provider flag is on and the remote
            // config carries a single-article display configuration; otherwise the classic
            // fragment gets that same config, which may be null.
            val singleArticleConfig = remoteArticlesPresenter?.config?.singleArticleDisplayConfiguration
            completion(
                if (Provider.useSingleArticleReader.value && singleArticleConfig != null) {
                    NewsArticleReaderFragment.pushArticleFragment(
                        activity = activity,
                        article = article,
                        newsArticlesDisplayConfiguration = singleArticleConfig,
                        section = "",
                        navigationSource = SECTION_FRONT,
                        paywallContext = null,
                    )
                } else {
                    NewsArticleFragment.pushNewsArticleFragmentForRemoteArticle(
                        activity = activity,
                        article = article,
                        newsArticlesDisplayConfiguration = remoteArticlesPresenter?.config?.singleArticleDisplayConfiguration,
                        navigationSource = SECTION_FRONT,
                        updateFrontTabTracker = false,
                        userProfile = userProfile,
                        accessEntitlements = null,
                    )
                }
            )
        }
    }

    /**
     * completion, when given, receives the push result; it is not invoked on the warning path
     * below.
     */
    fun openArticleId(
        id: String,
        groupId: String?,
        navigationSource: PageViewEventNavigationSource,
        forceSingleArticle: Boolean,
        updateFrontTab: Boolean,
        completion: ((Boolean) -> Unit)?,
    ) {
        // The lookup hands back the local article, if found, together with its feed config; either
        // may be null.
        newsArticleProvider.findArticleForPublisherItemId(id) { article, feedConfig ->
            val access = newsAccessProvider(feedConfig)
            
            // Everything below runs only after the refresh completes, so the entitlements passed
            // on come from the refreshed access.
            access.refresh {
                // An id with no local article falls back to fetching it remotely by that id,
                // passing the refreshed entitlements.
                if (article == null && remoteArticlesPresenter != null) {
                    remoteArticlesPresenter.presentArticleWithId(
                        articleId = id,
                        activity = activity,
                        navigationSource = navigationSource,
                        updateFrontTab = updateFrontTab,
                        userProfile = userProfile,
                        accessEntitlements = access.accessEntitlements,
                        completion = completion,
                    )
                    return@refresh
                }

                // Reached when there is no remote presenter or no feed config, so nothing is shown
                // and completion is not invoked.
                if (article == null || feedConfig == null) {
                    Log.warn("Did not get required information for showing article.")
                    return@refresh
                }

                // With the single-article reader flag on, the article opens alone with a paywall
                // context built from the refreshed access; groupId, forceSingleArticle and
                // signInCallbacks are not used on this path.
                if (Provider.useSingleArticleReader.value) {
                    val success = NewsArticleReaderFragment.pushArticleFragment(
                        activity = activity,
                        article = article,
                        newsArticlesDisplayConfiguration = feedConfig.articlesDisplayConfiguration!!,
                        section = "",
                        navigationSource = navigationSource,
                        paywallContext = PaywallContext(
                            newsPaywall = paywall,
                            newsAccess = access,
                            navigationSource = SECTION_FRONT,
                            userProfile = userProfile,
                            signInCallbacks = null,
                            localeContext = localeContext,
                        ),
                    )
                    completion?.invoke(success)
                } else {
                    // An explicit groupId takes precedence; otherwise it is derived from the feed
                    // URL, which can still leave it null.
                    val groupId = groupId ?: groupIdForFeedUrl(feedConfig.url)
                    RichieErrorReporting.addBreadcrumb(
                        """Opening article from id, origin is push notification, link or universal link"""
                    )

                    // A missing group id is only reported and does not stop the push; the fragment
                    // is still opened with a null groupId.
                    if (groupId == null) {
                        RichieErrorReporting.sendErrorReport(
                            """Article was found among our local articles but we don't have a group id for it.""",
                            """Extra info""",
                            mapOf(
                                "ARTICLE_UUID" to article.uuid(),
                                "PUBLISHER_UUID" to article.publisherId,
                                "SECTION_URL" to article.sourceFeedUrl,
                                "FEED_CONFIG_URL" to feedConfig.url
                            )
                        )
                    }
                    // forceSingleArticle is passed as disableSwipe, so the reader cannot swipe on
                    // to other articles.
                    val success = NewsArticleFragment.pushNewsArticleFragment(
                        activity = activity,
                        newsAccess = access,
                        userProfile = userProfile,
                        newsArticlesDisplayConfiguration = feedConfig.articlesDisplayConfiguration,
                        globalAdsSlotId = feedConfig.adSlotIdentifier,
                        localeContext = localeContext,
                        callbacks = signInCallbacks,
                        navigationSource = navigationSource,
                        article = article,
                        paywall = paywall,
                        groupId = groupId,
                        disableSwipe = forceSingleArticle,
                        updateFrontTabTracker = updateFrontTab,
                        true
                    )
                    completion?.invoke(success)
                }
            }
        }
    }
}
