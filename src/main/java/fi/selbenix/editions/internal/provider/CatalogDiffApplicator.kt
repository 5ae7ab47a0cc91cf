/*
 * Applies an incremental catalog diff to a cached catalog JSON string and emits the updated string
 * through a Single. applyDiffToCatalog parses the catalog and checks that its issues_hash matches
 * the hash the diff was built against. It then hands the issues array to applyDiff, which walks
 * the operations in order, checking each index and, for removals, comparing the stored issue's
 * guid with the operation's uuid. Every failed check sends an error report tagged "Catalog Diff"
 * with the hashes, URL and headers, and the Single is rejected. On success the catalog gets the
 * diff's new hash and the resulting issues array.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.rx.Singles
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.rxjava.Single
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Keys of the metadata maps passed with the error reports below.
 */
private const val CURRENT_HASH = "CURRENT_HASH"
private const val DIFF_HASH = "DIFF_HASH"
private const val DIFF_PREVIOUS_HASH = "DIFF_PREVIOUS_HASH"
private const val URL = "URL"
private const val RESPONSE_HEADERS = "RESPONSE_HEADERS"
private const val INDEX = "INDEX"
private const val ISSUES_COUNT = "ISSUES_COUNT"
private const val DIFF_OPERATION_ISSUE_UUID = "DIFF_OPERATION_ISSUE_UUID"
private const val EXISTING_ISSUE_UUID = "EXISTING_ISSUE_UUID"
private const val EXCEPTION = "EXCEPTION"

/**
 * Given the current catalog string, a url download object of the catalog endpoint,
 * and the catalog diff that has been parsed to apply, this function will apply
 * the diff to the catalog
 *
 * @param catalogData         string of the catalog before the diff has been applied
 * @param download            a download object from the request to the catalog endpoint
 * @param diff                the catalog diff
 * @return a single that retuns the catalog string diffed with the current one
 */
fun applyDiffToCatalog(
    catalogData: String,
    download: URLDownload?,
    diff: CatalogDiff
): Single<String> {
    // Early exits use return@fromClosure so nothing after a reject runs.
    return Singles.fromClosure { fulfill, reject ->
        val url = download?.url?.toString() ?: "not_found"
        val responseHeaders = download?.responseHeaders ?: emptyMap()

        try {
            val catalog = JSONObject(catalogData)
            // Without a hash the catalog cannot be tied to the diff's base, so the diff is
            // refused.
            if (!catalog.has("issues_hash"))
                return@fromClosure reject(Exception("catalog doesn't have issues hash"))

            val currentHash = catalog.getString("issues_hash")
            // Diffs form a chain: a diff is only valid against the catalog whose hash equals its
            // previousIssuesHash. A catalog at hash A accepts a diff from A to B but not one from
            // B to C, whose indices would point at the wrong issues.
            if (currentHash != diff.previousIssuesHash) {
                RichieErrorReporting.sendErrorReport(
                    "Existing diff hash doesn't match previous hash",
                    "Catalog Diff",
                    mapOf(
                        CURRENT_HASH to currentHash,
                        DIFF_HASH to diff.issuesHash,
                        DIFF_PREVIOUS_HASH to diff.previousIssuesHash,
                        URL to url,
                        RESPONSE_HEADERS to responseHeaders
                    )
                )
                return@fromClosure reject(
                    Exception("Existing diff hash '$currentHash' doesn't match previous hash '${diff.previousIssuesHash}' from response")
                )
            }

            // A catalog without an issues array is treated as empty, so the first operation can
            // only pass the bounds checks if it is an ADD at index 0.
            val issuesArray = catalog.optJSONArray("issues") ?: JSONArray()
            val issuesDiff = diff.diff

            val diffedIssues = applyDiff(
                issuesArray,
                issuesDiff,
                currentHash,
                diff,
                url,
                responseHeaders
            )

            // A null result means applyDiff already reported the failing operation, so only the
            // rejection remains.
            if (diffedIssues == null) {
                reject(Exception("unable to apply diff"))
                return@fromClosure
            }

            // The new hash is written only after every operation succeeded, and all edits are on
            // this parsed copy, so a failure never yields a half-updated string.
            catalog.put("issues_hash", diff.issuesHash)
            catalog.put("issues", diffedIssues)
            fulfill(catalog.toString())
        } catch (ex: Exception) {
            // Catches JSON errors from parsing catalogData or reading issues_hash, plus anything
            // thrown while applying, and reports them with the exception attached.
            RichieErrorReporting.sendErrorReport(
                "Exception applying diff",
                "Catalog Diff",
                mapOf(
                    DIFF_HASH to diff.issuesHash,
                    DIFF_PREVIOUS_HASH to diff.previousIssuesHash,
                    URL to url,
                    RESPONSE_HEADERS to responseHeaders,
                    EXCEPTION to ex
                )
            )

            reject(ex)
        }
    }
}

/**
 * Applies operations one after another to the same array, so each index refers to the array as
 * left by the earlier operations. Returns null at the first operation that fails a check, after
 * reporting it; the caller then rejects and drops the array.
 */
private fun applyDiff(
    array: JSONArray,
    diffedOperations: Array<DiffOperation>,
    currentHash: String,
    diff: CatalogDiff,
    url: String,
    responseHeaders: Map<String, Any>
): JSONArray? {
    for (diffOperation in diffedOperations) {

        when (diffOperation.operation) {
            // An index equal to the length is allowed and appends: with 3 issues, index 3 is
            // accepted and index 4 is rejected.
            DiffOperationType.ADD -> {
                // input guards
                if (array.length() < diffOperation.index) {
                    RichieErrorReporting.sendErrorReport(
                        "Diff add operation out of bounds",
                        "Catalog Diff",
                        mapOf(
                            CURRENT_HASH to currentHash,
                            DIFF_HASH to diff.issuesHash,
                            DIFF_PREVIOUS_HASH to diff.previousIssuesHash,
                            URL to url,
                            RESPONSE_HEADERS to responseHeaders,
                            INDEX to diffOperation.index,
                            ISSUES_COUNT to array.length()
                        )
                    )
                    return null
                }

                if (diffOperation.issue == null) {
                    // input guard
                    RichieErrorReporting.sendErrorReport(
                        "Diff add operation doesn't have an issue",
                        "Catalog Diff",
                        mapOf(
                            CURRENT_HASH to currentHash,
                            DIFF_HASH to diff.issuesHash,
                            DIFF_PREVIOUS_HASH to diff.previousIssuesHash,
                            URL to url,
                            RESPONSE_HEADERS to responseHeaders
                        )
                    )
                    return null
                }

                // Malformed issue JSON throws here and is reported as a failed add, with the index
                // and the current count.
                try {
                    val issue = JSONObject(diffOperation.issue)
                    array.insert(diffOperation.index, issue)
                } catch (exception: Exception) {
                    // input guard
                    RichieErrorReporting.sendErrorReport(
                        "Diff add operation failed",
                        "Catalog Diff",
                        mapOf(
                            CURRENT_HASH to currentHash,
                            DIFF_HASH to diff.issuesHash,
                            DIFF_PREVIOUS_HASH to diff.previousIssuesHash,
                            URL to url,
                            RESPONSE_HEADERS to responseHeaders,
                            INDEX to diffOperation.index,
                            ISSUES_COUNT to array.length()
                        )
                    )
                    return null
                }
            }
            // Unlike ADD, the index must name an existing element: with 3 issues, indices 0 to 2
            // pass and 3 is rejected.
            DiffOperationType.REMOVE -> {
                // input guards
                if (array.length() <= diffOperation.index) {
                    RichieErrorReporting.sendErrorReport(
                        "Diff remove operation out of bounds",
                        "Catalog Diff",
                        mapOf(
                            CURRENT_HASH to currentHash,
                            DIFF_HASH to diff.issuesHash,
                            DIFF_PREVIOUS_HASH to diff.previousIssuesHash,
                            URL to url,
                            RESPONSE_HEADERS to responseHeaders,
                            INDEX to diffOperation.index,
                            ISSUES_COUNT to array.length()
                        )
                    )
                    return null
                }

                // Before removal, the issue at the index must carry a parseable guid equal to the
                // operation's uuid, so a stale or reordered list does not drop the wrong issue.
                val existingIssue = array.getJSONObject(diffOperation.index)
                val existingIssueUUID = existingIssue.optString("guid")
                if (existingIssueUUID == null) {
                    RichieErrorReporting.sendErrorReport(
                        "Diff remove operation doesn't have a guid",
                        "Catalog Diff",
                        mapOf(
                            CURRENT_HASH to currentHash,
                            DIFF_HASH to diff.issuesHash,
                            DIFF_PREVIOUS_HASH to diff.previousIssuesHash,
                            URL to url,
                            RESPONSE_HEADERS to responseHeaders
                        )
                    )
                    return null
                }

                // A guid not in UUID form is reported rather than thrown out of the loop.
                val uuid = try {
                    UUID.fromString(existingIssueUUID)
                } catch (exception: Exception) {
                    RichieErrorReporting.sendErrorReport(
                        "Unable to parse guid from diff remove operation",
                        "Catalog Diff",
                        mapOf(
                            CURRENT_HASH to currentHash,
                            DIFF_HASH to diff.issuesHash,
                            DIFF_PREVIOUS_HASH to diff.previousIssuesHash,
                            URL to url,
                            RESPONSE_HEADERS to responseHeaders
                        )
                    )
                    return null
                }
                if (uuid != diffOperation.uuid) {
                    RichieErrorReporting.sendErrorReport(
                        "Diff remove doesn't match uuid",
                        "Catalog Diff",
                        mapOf(
                            CURRENT_HASH to currentHash,
                            DIFF_HASH to diff.issuesHash,
                            DIFF_PREVIOUS_HASH to diff.previousIssuesHash,
                            URL to url,
                            RESPONSE_HEADERS to responseHeaders,
                            EXISTING_ISSUE_UUID to existingIssue,
                            DIFF_OPERATION_ISSUE_UUID to diffOperation.uuid
                        )
                    )
                    return null
                }
                array.remove(diffOperation.index)
            }
        }
    }
    return array
}

// Shifts the elements from index onwards one step right and places obj at index
private fun JSONArray.insert(index: Int, obj: JSONObject) {
    val lenght = length()

    // With [A, B, C] and index 1, the loop runs i = 3 then 2, writing C to slot 3 and B to slot 2,
    // then X goes to slot 1, giving [A, X, B, C]. Walking downward copies each element before its
    // slot is overwritten. When index equals the length the loop is skipped and put appends.
    if (index + 1 <= lenght) {
        for (i in lenght downTo index + 1) {
            put(i, get(i - 1))
        }
    }

    put(index, obj)
}

/**
 * Builds and returns a new array holding every element except the one at index, in order; an
 * out-of-range index yields a full copy.
 */
private fun JSONArray.remove(index: Int): JSONArray {
    val filtered = JSONArray()

    for (i in 0 until length()) {
        if (i != index)
            filtered.put(get(i))
    }

    return filtered
}
