/*
 * Maps each launch failure to a string code; dotted codes such as 100.1 or 103.2 refine a group's
 * base code.
 */
package fi.selbenix.maggio.library

enum class LaunchError(
        val code: String,
) {
    UNKNOWN("-1"),
    APP_CONFIG("100"),
    APP_CONFIG_404("100.1"),
    ASSET_PACK("101"),
    USER_TOKEN("102"),
    FIREBASE_ID_TIMEOUT("103.1"),
    FIREBASE_ID_RETRIEVING("103.2"),
    FIREBASE_ID_NULL("103.3"),
    ENTITLEMENTS_REFRESH("104"),
}
