/*
 * Bundles what paywall handling needs for an article: the optional paywall, the access state, the
 * navigation source for page-view analytics, the user profile, optional sign-in callbacks and
 * localization.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.ui.SignInCallbacks

class PaywallContext(
    val newsPaywall: NewsPaywall?,
    val newsAccess: NewsAccess,
    val navigationSource: PageViewEventListener.PageViewEventNavigationSource,
    val userProfile: UserProfile,
    val signInCallbacks: SignInCallbacks?,
    val localeContext: LocaleContext
)
