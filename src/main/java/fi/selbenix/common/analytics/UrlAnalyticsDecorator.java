package fi.selbenix.common.analytics;

import android.net.Uri;

import fi.selbenix.common.interfaces.AnalyticsContextProvider;

import java.util.Map;
import java.util.Set;

/**
 * Used to replace special patterned terms in the query part of a given URL
 * with analytics key values provided by a bound AnalyticsContextProvider.
 *
 *   The algorithm takes an URL and traverses the query parameters. When
 *   it finds a parameter value that is encased in double underscore, then it
 *   replaces that value with the value found by the inner key in the
 *   analytics context of the contextProvider. If the context has no value
 *   for the key, the parameter value becomes empty.
 *
 *   So:
 *
 *     http://www.example/path?bar=__ID__
 *
 *   will decorate to:
 *
 *     http://www.example/path?bar=<value of ID in the analytics context>
 *
 *   If no parameter value was substituted, the url is returned unmodified.
 *
 * SUPPORTED SYNTAX
 *   All url parts are supported except:
 *   - url does not have scheme or authority
 *   - url does not have a query string
 **/

public class UrlAnalyticsDecorator {
    public AnalyticsContextProvider mContextProvider;

    public UrlAnalyticsDecorator(AnalyticsContextProvider contextProvider) {
        mContextProvider = contextProvider;
    }

    /**
     * Returns the value from map if key is a placeholder of the form '__KEY__', otherwise key itself.
     *
     * @param key
     * @param map
     * @return
     */
    private static String replaceValueIfItIsAPlaceholder(String key, Map<String, Object> map) {
        // Leave untouched if key is null.
        if (key == null) { return null; }

        // If it is a key that falls within the special pattern '__KEYVALUE__', then use the inner part of
        // it to do a lookup in map. If no match in map, then use an empty string
        if ((key.isEmpty())) {
            // An empty value is returned as empty, so it never counts as a substitution in
            // decorateUrl.
            return "";
        } else if ((key.matches("__.+__"))) {
            // Drops the leading and trailing "__", so "__ID__" looks up "ID". The pattern needs at
            // least one inner character, so "____" is kept as it stands.
            Object value = map.get(key.substring(2, key.length() - 2));
            // A key missing from the context gives an empty value rather than the literal
            // placeholder.
            return value != null ? value.toString() : "";
        }

        // In all other cases, keep key
        return key;
    }

    /**
     * Decorate url with the pattern keys within that matches key values with the bound map provided by the
     * bound contextProvider of this class.
     *
     * @param url [String]
     * @return decoratedURl [String]
     */
    public String decorateUrl(String url) {

        // Parse the url into an Uri, to peal out path, query etc.
        Uri uri = Uri.parse(url);

        // Return unmodified url if there was no query string to read data from or if the parsed URI from passed in
        // string has no scheme or authority.
        // OPAQUE: Describes whether this URI is opaque.
        // A URI is opaque if and only if it is absolute and its scheme-specific part does not begin with a slash ("/").
        // An opaque URI has a scheme, a scheme-specific part, and possibly a fragment; all other components are undefined.
        if (uri == null || uri.isOpaque()) { return url; }
        // getQuery returns the decoded query, so this only tests whether a query is present;
        // parameters are read again below.
        String queryString = uri.getQuery();
        if (queryString == null || queryString.isEmpty()) { return url; }

        // Create decorated url starting with authority and continue appending each component.
        Uri.Builder decoratedUrlBuilder = new Uri.Builder()
            .scheme(uri.getScheme())
            .authority(uri.getAuthority())
            .path(uri.getPath())
            .fragment(uri.getFragment());

        // If automatically created 'build' object is null, then return original url
        if (decoratedUrlBuilder == null) { return url; }

        // When nothing changes, the original string is returned, which keeps its exact encoding
        // and parameter order.
        boolean was_substitution_done = false;

        // Add each query parameter key/value to decoratedUrlBuilder with value potentially substituted.
        Map<String, Object> bindMap = mContextProvider.analyticsContext();
        // getQueryParameterNames gives each name once, so a repeated parameter keeps only its
        // first value in the rebuilt URL.
        for (String queryKey : uri.getQueryParameterNames()) {
            String queryValue = uri.getQueryParameter(queryKey);
            String replacementValue = replaceValueIfItIsAPlaceholder(queryValue, bindMap);

            // A null value, such as a name with no "=", never counts as a substitution, but it is
            // still appended below.
            if (queryValue != null && replacementValue != null && !queryValue.equals(replacementValue))
                was_substitution_done = true;

            // Each name is added exactly once, in the order returned, and the builder re-encodes
            // the value.
            decoratedUrlBuilder.appendQueryParameter(queryKey, replacementValue);
        }

        if (!was_substitution_done)
            return url;

        // Construct new url to check for Exception.
        try {
            // Any failure while building falls back to the original, undecorated url.
            return decoratedUrlBuilder.build().toString();
        } catch (Exception e) {
            return url;
        }
    }
}
