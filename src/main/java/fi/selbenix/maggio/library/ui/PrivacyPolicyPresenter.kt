/*
 * Decides when to show the privacy policy screen, reading consent state from the shared
 * PrivacyPolicyConsentHolder and showing the fragment through the given FragmentPresenter.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import fi.selbenix.maggio.library.model.PrivacyPolicyConsentHolder

class PrivacyPolicyPresenter(
    private val fragmentPresenter: FragmentPresenter,
    private val fileName: String
) : PrivacyPolicyPresenterInterface {

    private val privacyPolicyConsentHolder: PrivacyPolicyConsentHolder = PrivacyPolicyConsentHolder

    /**
     * Calls completion at once unless a consent object is held, it needs a choice and no fragment
     * is showing; only then does completion become the presenter's closeCallback and a modal
     * fragment open.
     */
    override fun opportuneTimeToDisplayConsentDialog(completion: () -> Unit) {
        val privacyPolicyConsent: PrivacyPolicyConsent = privacyPolicyConsentHolder.privacyPolicyConsent as? PrivacyPolicyConsent
            ?: return completion()

        if (!privacyPolicyConsent.needsConsentChoice)
            return completion()

        if (fragmentPresenter.isPresentingFragment())
            return completion()

        fragmentPresenter.closeCallback = completion
        fragmentPresenter.presentModalFragment(PrivacyPolicyFragment.newInstance(fileName, false), "privacy consent")
    }

    /**
     * Non-modal variant that does nothing if no consent object is held or a fragment is already on
     * screen.
     */
    override fun showPrivacyPolicy() {
        privacyPolicyConsentHolder.privacyPolicyConsent ?: return

        if (fragmentPresenter.isPresentingFragment())
            return

        fragmentPresenter.presentFragment(PrivacyPolicyFragment.newInstance(fileName, false), "privacy consent")
    }
}
