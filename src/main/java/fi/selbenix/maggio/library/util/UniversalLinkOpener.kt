/*
 * Routes an incoming link to the screen it points to. tryToOpenUniversalLink first checks for the
 * sign-in, subscribe and register callbacks that PurchaseFlowWebViewCallbacks recognizes.
 * Otherwise it lets the JavaScript-backed UniversalLinkParser classify the URL as an article,
 * edition, section front or nothing, then calls the matching constructor callback or opener. Every
 * branch reports through completion and returns a UniversalLinkAction. invalidate closes the
 * parser's script engine.
 */
package fi.selbenix.maggio.library.util

import android.app.Activity
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.news.NewsAccess
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.paywall.PurchaseFlowWebViewCallbacks
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.notifications.IssueBookmarkOpener
import fi.selbenix.maggio.library.ui.SignInCallbacks

internal class UniversalLinkOpener(
  universalLinkParserJs: String,
  private val activity: Activity,
  private val newsArticleProvider: PushNewsArticleProvider?,
  private val userProfile: UserProfile,
  private val localeContext: LocaleContext,
  private val appConfig: AppConfig?,
  openIssue: (entry: CatalogEntry, commands: Int) -> Unit,
  displayIssue: (entry: CatalogEntry) -> Unit,
  sectionIdFound: (tabId: String) -> Unit,
  sectionUrlFound: (url: UniversalLinkParserResult.SectionFrontUrl) -> Unit,
  signIn: (params: Map<String, String>) -> Unit,
  registerNewUser: (params: Map<String, String>) -> Unit,
  purchaseFlow: (params: Map<String, String>) -> Unit,
  private val issueAccessInformationProvider: IssueAccessInformationProvider,
  private val remoteArticlesPresenter: NewsRemoteArticlePresenter?,
) {
    /**
     * Built once, so the script engine lives as long as this opener until invalidate closes it.
     */
    private val universalLinkParser = UniversalLinkParser(universalLinkParserJs)
    /**
     * openIssue and displayIssue are only handed to the bookmark opener and are not kept here.
     */
    private val issueBookmarkOpener = IssueBookmarkOpener(activity, openIssue, displayIssue)
    /**
     * Plain constructor parameters are copied into private properties so that
     * tryToOpenUniversalLink can call them.
     */
    private val signIn = signIn
    private val registerNewUser = registerNewUser
    private val purchaseFlow = purchaseFlow
    private val sectionIdFound = sectionIdFound
    private val sectionUrlFound = sectionUrlFound

    fun tryToOpenUniversalLink(url: String, completion: (handled: Boolean) -> Unit): UniversalLinkAction {
        // Web view callbacks are matched before parsing, so those URLs never reach the script
        // engine.
        val webViewEscapedCallback = PurchaseFlowWebViewCallbacks.onCallback(url)
        when (webViewEscapedCallback) {
            is PurchaseFlowWebViewCallbacks.Callback.SignIn -> {
                signIn.invoke(webViewEscapedCallback.params)
                completion(true)
                return UniversalLinkAction.SIGN_IN
            }
            is PurchaseFlowWebViewCallbacks.Callback.Subscribe -> {
                purchaseFlow.invoke(webViewEscapedCallback.params)
                completion(true)
                return UniversalLinkAction.PURCHASE_FLOW
            }
            is PurchaseFlowWebViewCallbacks.Callback.Register -> {
                registerNewUser.invoke(webViewEscapedCallback.params)
                completion(true)
                return UniversalLinkAction.REGISTER_USER
            }
            else -> Unit
        }

        // parse turns any script or JSON failure into None, so a bad link lands in the last branch
        // instead of throwing.
        val result = universalLinkParser.parse(url)
        when (result) {
            is UniversalLinkParserResult.Article -> {
                val newsArticleProvider = this.newsArticleProvider
                if (newsArticleProvider == null) {
                    // Without a provider, articles cannot be shown; completion still receives true
                    // while the return value is NOT_HANDLED.
                    completion(true)
                    return UniversalLinkAction.NOT_HANDLED
                } else {
                    NewsArticleOpener(
                        newsArticleProvider = newsArticleProvider,
                        userProfile = userProfile,
                        localeContext = localeContext,
                        signInCallbacks = activity as SignInCallbacks,
                        activity = activity,
                        remoteArticlesPresenter = remoteArticlesPresenter,
                        newsAccessProvider = { configuration -> NewsAccess(
                            freeFullArticleAccess = configuration?.freeFullArticleAccess ?: false,
                            allAccessEntitlementProductTags = appConfig?.allAccessEntitlementProductTags,
                            entitlementsProvider = issueAccessInformationProvider,
                            accessEntitlements = configuration?.accessEntitlementsList
                        ) },
                    ).openArticleId(
                        id = result.id,
                        groupId = null,
                        navigationSource = PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT,
                        forceSingleArticle = false,
                        updateFrontTab = true,
                        completion = { completion(it) }
                    )
                    // Returned at once; the article's own outcome reaches the caller only through
                    // the completion forwarded above.
                    return UniversalLinkAction.ARTICLE_PRESENTED
                }
            }
            is UniversalLinkParserResult.Edition -> {
                // A null appConfig counts as disabled, so editions open only when
                // isMaggioEnabled() returns true.
                if (appConfig?.isMaggioEnabled() != true) {
                    completion(true)
                    return UniversalLinkAction.NOT_HANDLED
                }
                // page comes from the parser and defaults to 1 there.
                issueBookmarkOpener.openIssue(result.id, result.page)
                completion(true)
                return UniversalLinkAction.EDITION_PRESENTED
            }
            is UniversalLinkParserResult.SectionFront -> {
                sectionIdFound(result.tabId)
                completion(true)
                return UniversalLinkAction.SECTION_NAVIGATION
            }
            is UniversalLinkParserResult.SectionFrontUrl -> {
                // Both section-front forms, by tab id and by path with params, report
                // SECTION_NAVIGATION.
                sectionUrlFound(result)
                completion(true)
                return UniversalLinkAction.SECTION_NAVIGATION
            }
            is UniversalLinkParserResult.None -> {
                completion(true)
                return UniversalLinkAction.NOT_HANDLED
            }
        }
    }

    fun invalidate() {
        universalLinkParser.invalidate()
    }
}
