/*
 * Builds the analytics context map for one article from several sources. These are the tracked
 * article's analyticsData, its tab's section analyticsData, the entitlements provider, the user
 * token and the stored privacy consent. Each value that cannot be found or parsed becomes null or
 * an empty default rather than an error.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.model.PrivacyPolicyConsentHolder
import fi.selbenix.maggio.library.news.NewsArticlesTracker
import java.util.UUID

/**
 * This object acts as a central aggregator (or oven if you will) for
 * news article analytics data.
 *
 * It acts as a central place for gathering all the analytics data
 * together and constructing analytics context JSON from it.
 */
class NewsArticleAnalyticsDataAggregator(
    private val tracker: NewsArticlesTracker,
    private val userTokenGateway: TokenGateway
) {

    companion object {
        /**
         * The configured aggregator instance, if any.
         */
        var configuredInstance: NewsArticleAnalyticsDataAggregator? = null
    }

    private val privacyPolicyConsentHolder: PrivacyPolicyConsentHolder = PrivacyPolicyConsentHolder

    fun analyticsContextJson(articleUuid: UUID?): Map<String, Any?> {
        val articleWithTabConfig = tracker.findArticle(articleUuid)
        val foundArticle = articleWithTabConfig?.article
        // An untracked article yields an empty map, but a tracked article whose analyticsData
        // fails to parse yields null.
        val article = if (foundArticle != null) analyticsDataFromArticle(foundArticle)?.toMutableMap()
            else LinkedHashMap<Any?, Any?>()

        val section = analyticsSectionDataFromTabConfig(
            articleWithTabConfig?.tabConfig)?.toMutableMap()
        val privacyPolicyConsent = privacyPolicyConsentHolder.privacyPolicyConsent
        // With no consent object, keys are empty, so privacy_policy_consent is false and both
        // consent strings become "". With keys ["a"], it is true.
        val acceptedKeys = privacyPolicyConsent?.acceptedKeys ?: emptyList<String>()

        val jsonMap = HashMap<String, Any?>()
        jsonMap["article"] = article
        jsonMap["section"] = section

        // The entitlements key is present only when the provider holder is configured.
        if (EntitlementsWorkerEntitlementsProviderHolder.isConfigured()) {
            val provider = EntitlementsWorkerEntitlementsProviderHolder.entitlementsWorkerEntitlementsProvider()
            val entitlementsData = provider.analyticsData ?: HashMap<String, Any>()
            jsonMap["entitlements"] = entitlementsData
        }

        jsonMap["richie_user_token"] = userTokenGateway.token
        jsonMap["privacy_policy_consent"] = acceptedKeys.isNotEmpty()
        jsonMap["privacy_policy_consent_keys"] = acceptedKeys
        jsonMap["iab_tc_string"] = privacyPolicyConsent?.iabString ?: ""
        jsonMap["us_tc_string"] = privacyPolicyConsent?.usString ?: ""

        articleWithTabConfig?.tabConfig?.newsFeedConfig?.accessEntitlementsList?.let {
            // If the section data failed to parse, section is null and the access entitlements
            // list is dropped.
            section?.put("entitlements", it)
        }

        return jsonMap
    }
}
