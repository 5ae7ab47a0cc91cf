/*
 * Decides whether a one-time welcome purchase screen is needed, and shows it. The constructor
 * builds a PurchaseFlowViewPresenter, which loads the asset pack's welcome file through the local
 * HTTP server's port. It also builds a PurchaseFlowInteractor whose close action records the shown
 * flag and fires the caller's callback. Callers use `opportuneTimeToDisplayWelcomeView`. Once the
 * flag under WELCOME_VIEW_SHOWN_ONCE_KEY is set, the screen is never offered again; it is also
 * skipped while the paywall reports access to everything.
 */
package fi.selbenix.maggio.library.paywall

import android.content.SharedPreferences
import android.view.ViewGroup
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import java.io.File

/**
 * Preference flag set to true when the welcome view closes or purchases are restored.
 */
public const val WELCOME_VIEW_SHOWN_ONCE_KEY: String = "welcome_view_shown_once_key"

class WelcomeViewPresenter(
        private val httpServer: NewsArticleHttpServer,
        htmlProvider: AssetPackHtmlProvider,
        containerView: ViewGroup,
        private val preferences: SharedPreferences,
        purchaseManager: PurchaseManager?,
        paywallIapContext: PaywallIapContext,
        private val paywall: NewsPaywall?
) {
    /**
     * Set only when the view is presented, and cleared after it runs, so each presentation invokes
     * it at most once.
     */
    private var closeCallback: (() -> Unit)? = null

    private val purchaseFlowViewPresenter: PurchaseFlowViewPresenter
    private val welcomeViewInteractor: PurchaseFlowInteractor

    init {
        // Construction throws when the asset pack has no welcome screen file.
        val welcomeViewFile: File = htmlProvider.welcomeScreenFile
                ?: throw Exception("welcome view file not found")
        val port = httpServer.getListeningPort()

        // The final lambda reads the global entitlements holder whenever the presenter calls it,
        // rather than capturing a value now.
        purchaseFlowViewPresenter = PurchaseFlowViewPresenter(
                port,
                htmlProvider,
                welcomeViewFile,
                containerView,
                paywall,
                paywallIapContext,
                { MultiEntitlementsProviderHolder.multiEntitlementsProvider.accessToEverything().stringValue }
        )

        welcomeViewInteractor = PurchaseFlowInteractor(
                purchaseFlowViewPresenter,
                purchaseManager,
                paywallIapContext,
                {
                    // The flag is saved before the callback runs, so `needsToShowWelcomeScreen`
                    // already returns false inside the callback.
                    saveCloseState()
                    closeCallback?.invoke()
                    closeCallback = null
                }
        )

        // Wired last because the interactor needs the finished presenter in its constructor.
        purchaseFlowViewPresenter.listener = welcomeViewInteractor
    }

    fun needsToShowWelcomeScreen() : Boolean =
        if (preferences.getBoolean(WELCOME_VIEW_SHOWN_ONCE_KEY, false)) {
            false
        } else if (paywall?.hasAccessToEverything() == IssueAccess.HAS_ACCESS) {
            false
        } else {
            true
        }

    fun notifyOnRestoredPurchases() {
        purchaseFlowViewPresenter.onRestorePurchases()
        // Restoring purchases also marks the welcome view as shown.
        saveCloseState()
    }

    fun opportuneTimeToDisplayWelcomeView(callback: () -> Unit) {
        // When no display is needed, the callback is dropped and never invoked.
        if (needsToShowWelcomeScreen()) {
            closeCallback = callback
            purchaseFlowViewPresenter.presentView()
        }
    }

    private fun saveCloseState() {
        preferences.edit().putBoolean(WELCOME_VIEW_SHOWN_ONCE_KEY, true).apply()
    }
}
