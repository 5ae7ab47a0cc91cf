/*
 * Picks the consent implementation at setup: the built-in preference-backed one when a privacy
 * policy configuration exists, else an external CMP that also becomes the presenter.
 */
package fi.selbenix.maggio.library.model

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder
import fi.selbenix.maggio.library.privacypolicy.externalCmp
import fi.selbenix.maggio.library.ui.PrivacyPolicyPresenterFactory

internal fun configurePrivacyPolicyConsent(
  config: PrivacyPolicyConfiguration?,
  cmpConfig: CmpConfig?,
  context: Context,
  sharedPreferences: SharedPreferences,
  privacyPolicyHolder: PrivacyPolicyConsentHolder
) {
  // The CMP branch runs only when config is null, since this let yields Unit; a config lacking a
  // prompt returns with nothing assigned.
  config?.let { conf ->
    val privacyPolicyPrompt = conf.privacyPolicyPrompt ?: return
    privacyPolicyHolder.privacyPolicyConsent = PrivacyPolicyConsent(
      sharedPreferences,
      privacyPolicyPrompt.version,
      conf.acceptedKeysByDefault ?: emptyList(),
      conf.skipConsentModalOnLaunch ?: false
    )
  } ?: cmpConfig?.let { cmpConf ->
    val cmp = externalCmp(
      cmpConf.provider,
      cmpConf.providerConfig,
      context,
      CmpPresentationHelperHolder
    ) ?: return
    // Reached only when externalCmp gives an object; on null the holder stays unchanged. That
    // object serves as both consent source and presenter.
    privacyPolicyHolder.privacyPolicyConsent = cmp
    PrivacyPolicyPresenterFactory.privacyPolicyPresenter = cmp
  }
}
