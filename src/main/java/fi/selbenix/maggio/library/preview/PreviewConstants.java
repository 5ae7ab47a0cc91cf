/*
 * Holds the login and metadata endpoint addresses and the profile keys used by the preview login
 * flow.
 */
package fi.selbenix.maggio.library.preview;

public interface PreviewConstants {

    String AUTHOR_ENDPOINT = "https://login.example";
    String AUTHOR_ENDPOINT_FORMAT = "https://data.example/metadata/compat/preview/%s";

    String KEY_ACCOUNT_NAME = "preview.accountName";
    String KEY_AUTH_RESPONSE = "preview.authResponse";
}
