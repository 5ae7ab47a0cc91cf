package fi.selbenix.common.privacypolicy

/**
 * A consent management platform given by class name in the app's resources, built with a
 * (String config, Context, CmpPresentationHelper) constructor. It keeps the consent and presents
 * the privacy policy; [id] is the provider name that the app config asks for.
 */
interface ExternalCmp : PrivacyPolicyConsentInterface, PrivacyPolicyPresenterInterface {
    /**
     * Matched against the provider name in the app config to choose this platform.
     */
    val id: String
}
