/*
 * Turns a download-info JSON body into a Result, and attaches a DistDownloadInfo only to OK. When
 * required fields are missing or too low, the result is INVALID_ENTITLEMENT. Any exception raised
 * while reading the JSON or building the URLs gives PARSING_FAILED.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.nonEmptyString
import java.net.URL
import org.json.JSONObject

private const val ISSUE_ARCHIVE_MINIMUM_VERSION = 1
private const val ISSUE_METADATA_MINIMUM_VERSION = 1

object DistDownloadInfoParser {
    enum class Result {
        OK,
        PARSING_FAILED,
        INVALID_ENTITLEMENT;

        /**
         * Assigned only through downloadInfo(...), which stores the value on the enum constant
         * itself and returns that constant for chaining.
         */
        var downloadInfo : DistDownloadInfo? = null
            private set
        fun downloadInfo(downloadInfo : DistDownloadInfo) : Result {
            this.downloadInfo = downloadInfo
            return this
        }
    }

    fun parse(json: String): Result {
        return try {
            val jsonObject = JSONObject(json)

            val archiveUrl: String? = jsonObject.nonEmptyString("archive_url")
            val metadataURL: String? = jsonObject.nonEmptyString("metadata_url")
            val variantName = jsonObject.nonEmptyString("variant_name")
            // optInt returns 0 for an absent key, so a missing version fails the minimum check of
            // 1 below.
            val metadataVersion = jsonObject.optInt("metadata_version")
            val packageVersion = jsonObject.optInt("package_version")
            val iv = jsonObject.nonEmptyString("iv")
            val packageKey = jsonObject.nonEmptyString("key")
            val sourceiv = jsonObject.nonEmptyString("source_iv")

            // Requires both URLs, a key, at least one of iv or source_iv, and both versions of at
            // least 1; e.g. source_iv plus key with versions 1 passes. This condition is why
            // packageKey!! below cannot see null.
            if (archiveUrl != null && metadataURL != null && ((iv != null || sourceiv != null) && packageKey != null) && metadataVersion >= ISSUE_METADATA_MINIMUM_VERSION && packageVersion >= ISSUE_ARCHIVE_MINIMUM_VERSION) {
                Result.OK.downloadInfo(DistDownloadInfo(
                        URL(archiveUrl),
                        URL(metadataURL),
                        variantName,
                        metadataVersion,
                        packageVersion, iv, packageKey!!, sourceiv
                ))
            } else {
                Result.INVALID_ENTITLEMENT
            }

        } catch (e: Exception) {
            // Malformed JSON and an unparseable URL string both end up here.
            Log.error(e)
            Result.PARSING_FAILED
        }
    }
}
