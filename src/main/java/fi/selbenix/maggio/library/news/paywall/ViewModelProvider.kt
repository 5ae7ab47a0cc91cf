/*
 * Decides per article which paywall presentation the reader gets by mapping the article's access
 * state from the NewsPaywall to a ViewModel. Each call reads the paywall's current access state,
 * remaining count and meter configuration, plus the HTML files offered by the asset-pack provider.
 * No per-article result is kept between calls. With no paywall configured, every article gets
 * State.NONE and zero free stories.
 */
package fi.selbenix.maggio.library.news.paywall

import fi.joroistenlehti.R
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.paywall.ViewModel.State
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall

class ViewModelProvider(
    private val paywall: NewsPaywall?,
    private val paywallHtmlProvider: AssetPackHtmlProvider
) {
    /**
     * The locale context reference is read once, when the provider is constructed.
     */
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    /**
     * Whenever a paywall exists, every branch fills freeStoriesLeft with the paywall's remaining
     * count; without one the count is 0.
     */
    fun viewModel(article: NewsArticle): ViewModel {
        if (paywall == null) {
            return ViewModel(
                state = State.NONE,
                freeStoriesLeft = 0
            )
        } else {
            // A label configured on the paywall wins, and the localized default is used only when
            // that label is null.
            val getAccessButtonText =
                paywall.getAccessText ?: localeContext.getString(R.string.ui_paymeter_get_access_button_title)

            val accessState = paywall.accessStateForArticle(article)
            // When this flag is set, only the strip message is nulled; branches that show a strip
            // still fill in the button label.
            val hideMeterStrip = paywall.meter.meterConfig.hideMeterStrip

            return when (accessState) {
                // The article can still be opened on a free meter slot, so the meter overlay HTML
                // is shown along with the remaining-count strip.
                NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL ->
                    ViewModel(
                        state = State.METER_OVERLAY,
                        meterStripText = if (!hideMeterStrip) paywall.remainingFreeArticlesStateText else null,
                        meterStripGetAccessText = getAccessButtonText,
                        meterOverlayFile = paywallHtmlProvider.meteredArticleOverlayFile,
                        paywallFile = null,
                        paywallOverlayFile = null,
                        freeStoriesLeft = paywall.numberOfRemainingFreeArticles,
                    )
                // Both exhausted-meter states share this branch, but only METERED_PAYWALL_FULL can
                // switch to the full-screen paywall, and only when
                // showFullPaywallWhenAllArticlesUsed is set. For example,
                // METERED_PAYWALL_NEEDS_ENTITLEMENTS with the flag on still takes the else branch.
                NewsArticleAccessState.METERED_PAYWALL_NEEDS_ENTITLEMENTS,
                NewsArticleAccessState.METERED_PAYWALL_FULL -> {
                    if (paywall.meter.meterConfig.showFullPaywallWhenAllArticlesUsed &&
                        accessState == NewsArticleAccessState.METERED_PAYWALL_FULL
                    ) {
                        ViewModel(
                            state = State.PAYWALL,
                            meterStripText = null,
                            meterStripGetAccessText = null,
                            meterOverlayFile = null,
                            paywallFile = paywallHtmlProvider.paywallScreenFile,
                            paywallOverlayFile = null,
                            freeStoriesLeft = paywall.numberOfRemainingFreeArticles,
                        )
                    } else {
                        // The state depends on whether the provider has an overlay file. With
                        // none, the state is PAYWALL and paywallFile is the full screen file. With
                        // one, the state is PAYWALL_OVERLAY, paywallFile is null and
                        // paywallOverlayFile carries the overlay.
                        ViewModel(
                            state = when (paywallHtmlProvider.paywallOverlayFile == null) {
                                true -> State.PAYWALL
                                false -> State.PAYWALL_OVERLAY
                            },
                            meterStripText = if (hideMeterStrip) null else paywall.remainingFreeArticlesStateText,
                            meterStripGetAccessText = getAccessButtonText,
                            meterOverlayFile = paywallHtmlProvider.paywallScreenFile,
                            paywallFile = if (paywallHtmlProvider.paywallOverlayFile == null) {
                                paywallHtmlProvider.paywallScreenFile
                            } else {
                                null
                            },
                            paywallOverlayFile = paywallHtmlProvider.paywallOverlayFile,
                            freeStoriesLeft = paywall.numberOfRemainingFreeArticles,
                        )
                    }
                }
                // An article reached only through the meter still shows the strip. Account-wide
                // access, or entitlements for this particular article, suppress it. The
                // entitlement check runs only when the account-wide check fails.
                NewsArticleAccessState.HAS_ACCESS -> {
                    // No meter strip when the user has full access or access through entitlements
                    if (paywall.hasAccessToEverything() == IssueAccess.HAS_ACCESS ||
                        paywall.hasAccessThroughEntitlements(article) == NewsArticleAccessState.HAS_ACCESS
                    ) {
                        ViewModel(
                            state = State.NONE,
                            meterStripText = null,
                            meterStripGetAccessText = null,
                            meterOverlayFile = null,
                            paywallFile = null,
                            paywallOverlayFile = null,
                            freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                        )
                    } else {
                        ViewModel(
                            state = State.METER_STRIP,
                            meterStripText = if (!hideMeterStrip) paywall.remainingFreeArticlesStateText else null,
                            meterStripGetAccessText = getAccessButtonText,
                            meterOverlayFile = null,
                            paywallFile = null,
                            paywallOverlayFile = null,
                            freeStoriesLeft = paywall.numberOfRemainingFreeArticles,
                        )
                    }
                }
                // An undetermined access state shows no paywall layer and no strip texts.
                NewsArticleAccessState.UNKNOWN ->
                    ViewModel(
                        state = State.NONE,
                        freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                    )
                // Without an overlay file, NO_ACCESS falls to State.NONE rather than the full
                // paywall. With one, the overlay is shown and no meter strip text is set.
                NewsArticleAccessState.NO_ACCESS -> {
                    ViewModel(
                        state = when (paywallHtmlProvider.paywallOverlayFile == null) {
                            true -> State.NONE
                            false -> State.PAYWALL_OVERLAY
                        },
                        meterOverlayFile = null,
                        paywallOverlayFile = paywallHtmlProvider.paywallOverlayFile,
                        paywallFile = null,
                        freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                    )
                }
                // Premium-only content gets the full paywall screen whatever the meter
                // configuration says.
                NewsArticleAccessState.NEEDS_PREMIUM_ACCESS ->
                    ViewModel(
                        state = State.PAYWALL,
                        meterOverlayFile = null,
                        paywallOverlayFile = null,
                        paywallFile = paywallHtmlProvider.paywallScreenFile,
                        freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                    )
            }
        }
    }
}
