/*
 * Builds NewsArticleOpener instances for one activity, sharing a single entitlements provider and
 * a single PushNewsArticleProvider across every opener it creates. Each opener gets a NewsAccess
 * factory that derives free access and entitlement lists from the feed config handed to it. No
 * opener is made while the user profile has no app config.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.SignInCallbacks

class NewsArticleOpenerController(
    private val activity: Activity,
    private val signInCallbacks: SignInCallbacks,
    private val userProfile: UserProfile,
) : NewsArticleOpenerFactory {

    private val issueAccessProvider = MultiEntitlementsProviderHolder.multiEntitlementsProvider
    /**
     * Tab configurations are read once, at construction; a null list becomes an empty array.
     */
    private val pushNewsArticleProvider = PushNewsArticleProvider(userProfile.tabConfigurationsFilteredWithTabGroups ?: arrayOf())

    /**
     * A remote article presenter is created only when the app config has a remote articles config.
     */
    override fun newArticleOpener(): NewsArticleOpener? {
        userProfile.appConfig ?: return null

        // A null feed config, as for articles not found locally, yields access with free full
        // article access and no per-feed entitlements.
        return NewsArticleOpener(
            newsArticleProvider = pushNewsArticleProvider,
            userProfile = userProfile,
            localeContext = LocaleContextHolder.localeContext,
            signInCallbacks = signInCallbacks,
            activity = activity,
            remoteArticlesPresenter = userProfile.appConfig?.newsConfig?.remoteArticlesConfig?.let { NewsRemoteArticlePresenter(it) },
            newsAccessProvider = { feedConfig ->
                val isFree = feedConfig?.freeFullArticleAccess ?: true
                NewsAccess(
                    freeFullArticleAccess = isFree,
                    allAccessEntitlementProductTags = userProfile.appConfig?.allAccessEntitlementProductTags ?: emptyArray(),
                    entitlementsProvider = issueAccessProvider,
                    accessEntitlements = feedConfig?.accessEntitlementsList
                )
            }
        )
    }
}
