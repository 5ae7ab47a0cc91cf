package fi.selbenix.common.privacypolicy;

import java.util.List;

/**
 * The user's privacy consent: per key, as IAB TCF and US privacy strings, and as the string sent
 * with analytics. Listeners hear of changes.
 */
public interface PrivacyPolicyConsentInterface {
    boolean hasPrivacyConsentForKey(String key);

    String getIabString();

    String getUsString();

    List<String> getAcceptedKeys();

    String getAnalyticsPrivacyPolicyConsentString();

    /**
     * On each change, listeners get the IAB string, the US string and the accepted keys.
     */
    void addListener(PrivacyPolicyConsentListener listener);
}
