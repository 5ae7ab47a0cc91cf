/*
 * Preference key for the flag recording that the one-time ETag and issues JSON cleanup has run.
 */
package fi.selbenix.maggio.library

internal const val KEY_DID_CLEAR_ETAG_AND_ISSUES_JSON_FOR_201911039 = "did_clear_etag_and_issues_json_for_201911039"
