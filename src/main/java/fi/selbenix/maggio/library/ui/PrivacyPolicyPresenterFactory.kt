/*
 * Returns privacyPolicyPresenter when set; otherwise builds a new presenter on each call from the
 * config's prompt file name, or returns null if config or any step of that path is null.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.maggio.library.io.model.AppConfig

object PrivacyPolicyPresenterFactory {

    var privacyPolicyPresenter: PrivacyPolicyPresenterInterface? = null

    fun privacyPolicyPresenter(fragmentPresenter: FragmentPresenter, config: AppConfig?): PrivacyPolicyPresenterInterface? {

        privacyPolicyPresenter?.let { return it }
        val fileName = config?.privacyPolicyConfiguration?.privacyPolicyPrompt?.fileName ?: return null
        return PrivacyPolicyPresenter(fragmentPresenter, fileName)
    }
}
