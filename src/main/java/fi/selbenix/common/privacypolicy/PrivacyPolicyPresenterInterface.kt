/*
 * Contract for showing the privacy policy and a consent-dialog timing callback.
 */
package fi.selbenix.common.privacypolicy

interface PrivacyPolicyPresenterInterface {
  fun showPrivacyPolicy()
  fun opportuneTimeToDisplayConsentDialog(callback: () -> Unit)
}
