/*
 * Builds the intent handlers for an activity and passes an incoming intent to
 * ActivityIntentProcessor, which checks it for data to open. The article opener is created only
 * when a PushNewsArticleProvider is given, and the issue bookmark opener only when the app config
 * enables Maggio; URL, tab and section-front openers are created on every call. Nothing is cached,
 * so every checkIntent call builds fresh openers.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.content.Intent
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.news.NewsAccess
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.SignInCallbacks
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

/**
 * The callbacks openIssue, displayIssue, showTab and openSectionUrl are handed to the openers and
 * are how a matched intent reaches the host screen.
 */
class IntentChecker(
    private val activity: Activity,
    private val newsArticleProvider: PushNewsArticleProvider?,
    private val userProfile: UserProfile,
    private val localeContext: LocaleContext,
    private val notificationManager: NotificationsManager?,
    private val appConfig: AppConfig?,
    private val openIssue: (CatalogEntry, Int) -> Unit,
    private val displayIssue: (CatalogEntry) -> Unit,
    private val showTab: (String) -> Unit,
    private val openSectionUrl: (UniversalLinkParserResult.SectionFrontUrl) -> Unit,
    private val issueAccessInformationProvider: IssueAccessInformationProvider,
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?
) {
    fun checkIntent(intent: Intent) {
        // Null when there is no news provider, in which case the processor gets no article opener.
        val articleOpener = newsArticleProvider?.let {
            // The activity is cast to SignInCallbacks, so when a news provider is present the
            // activity must implement it or the cast throws. Without a feed config, free full
            // article access is false and the entitlement list is null.
            IntentArticleOpener(
                activity,
                NewsArticleOpener(
                    newsArticleProvider = it,
                    userProfile = userProfile,
                    localeContext = localeContext,
                    signInCallbacks = activity as SignInCallbacks,
                    activity = activity,
                    remoteArticlesPresenter = remoteArticlesPresenter,
                    newsAccessProvider = { feedConfig: NewsFeedClientConfiguration? ->
                        NewsAccess(
                            feedConfig?.freeFullArticleAccess ?: false,
                            appConfig?.allAccessEntitlementProductTags,
                            issueAccessInformationProvider,
                            feedConfig?.accessEntitlementsList
                        )
                    }
                )
            )
        }

        // Compared with true so that a null app config and a null flag both leave issue opening
        // off.
        val issueOpener = if (appConfig?.isMaggioEnabled == true) {
            IntentIssueBookmarkOpener(
                activity,
                openIssue = openIssue,
                displayIssue = displayIssue
            )
        }
        else null

        // checkForOpenData decides which of these openers handles the intent.
        ActivityIntentProcessor(
            notificationsManager = notificationManager,
            intentArticleOpener = articleOpener,
            intentIssueBookmarkOpener = issueOpener,
            intentUrlOpener = IntentUrlOpener(activity),
            intentTabOpener = IntentTabOpener(showTab),
            sectionFrontUrlOpener = IntentSectionUrlOpener(openSectionUrl)
        ).checkForOpenData(intent)
    }
}
