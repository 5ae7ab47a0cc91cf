/*
 * Routes screen requests to a set of presenters. Purchase-flow screens (register, sign in,
 * paywall, in-app paywall) get the catalog entry and params wrapped in an InjectionContext, which
 * is handed to presentView. Fragment screens are pushed, popped or closed through the non-null
 * FragmentPresenter. Every other presenter is optional: a missing purchase-flow presenter makes
 * its show call do nothing. The consent and welcome methods instead run their callback at once, so
 * the caller's flow still continues.
 */
package fi.selbenix.maggio.library.ui

import androidx.fragment.app.Fragment

import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettingsFragment
import fi.selbenix.maggio.library.paywall.PaywallViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter

class NavigationCoordinator (
    private val privacyPolicyPresenter: PrivacyPolicyPresenterInterface?,
    private val welcomeViewPresenter: WelcomeViewPresenter?,
    private val signInViewPresenter: PurchaseFlowViewPresenter?,
    private val registerUserPresenter: PurchaseFlowViewPresenter?,
    private val paywallViewPresenter: PurchaseFlowViewPresenter?,
    private val iapPaywallViewPresenter: PurchaseFlowViewPresenter?,
    private val fragmentPresenter: FragmentPresenter,
): PaywallViewPresenter {

    fun showModalRegisterUserView(entry: CatalogEntry?, params: Map<String, String>) {
        registerUserPresenter?.presentView(injectionContext = PurchaseFlowViewPresenter.InjectionContext(entry, params))
    }

    fun showModalSignInView(entry: CatalogEntry?, params: Map<String, String>) {
        signInViewPresenter?.presentView(injectionContext = PurchaseFlowViewPresenter.InjectionContext(entry, params))
    }

    /**
     * No need check happens here; the paywall is presented whenever paywallViewPresenter exists.
     */
    override fun showPaywallViewIfNeeded(entry: CatalogEntry, params: Map<String, String>) {
        paywallViewPresenter?.presentView(injectionContext = PurchaseFlowViewPresenter.InjectionContext(entry, params))
    }

    fun showPushNotificationSettingsUI() {
        val uiFragment: Fragment = PushNotificationSettingsFragment.newInstance()
        fragmentPresenter.pushFragment(uiFragment, "push notification settings")
    }

    fun closeFragment(fragment: Fragment) {
        fragmentPresenter.closeFragment(fragment)
    }

    /**
     * Pops rather than closes, matching the push in showPushNotificationSettingsUI.
     */
    fun closePushNotificationSettingsUI(fragment: Fragment) {
        fragmentPresenter.popFragment(fragment)
    }

    fun showIapPaywallView(params: Map<String, String>) {
        // The first argument is null and no catalog entry is given, so this paywall is not tied to
        // an entry.
        iapPaywallViewPresenter?.presentView(null, PurchaseFlowViewPresenter.InjectionContext(null, params))
    }

    /**
     * With no privacy policy presenter the ?: branch runs callback immediately; otherwise the
     * callback is handed to the presenter instead.
     */
    fun showModalPrivacyPolicyFragmentIfNeeded(callback: () -> Unit) {
        privacyPolicyPresenter?.opportuneTimeToDisplayConsentDialog(callback)
            ?: run {
                callback()
            }
    }

    /**
     * Same fallback as the consent dialog: a missing welcome presenter means callback runs
     * straight away.
     */
    fun showModalWelcomeViewIfNeeded(callback: () -> Unit) {
        welcomeViewPresenter?.opportuneTimeToDisplayWelcomeView(callback)
            ?: run {
                callback()
            }
    }

    /**
     * Without a presenter this silently does nothing, and it takes no callback.
     */
    fun showPrivacyPolicyFragment()  {
        privacyPolicyPresenter?.showPrivacyPolicy()
    }
}
