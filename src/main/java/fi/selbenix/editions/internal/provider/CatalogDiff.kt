/*
 * Parses a JSON catalog diff that carries the current and previous issues hash and an array of
 * DiffOperation entries. A shared, lazily built Gson instance registers DiffOperationTypeParser
 * for DiffOperationType and its subtypes, so those values are decoded by that parser.
 */
package fi.selbenix.editions.internal.provider

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log

data class CatalogDiff internal constructor(@SerializedName("issues_hash") val issuesHash: String,
                                            @SerializedName("previous_issues_hash") val previousIssuesHash: String,
                                            @SerializedName("issues_diff") val diff: Array<DiffOperation>) {
    companion object {
        /**
         * Built once on first use by the lazy delegate, which is synchronized by default, and
         * reused for every parse.
         */
        private val gson: Gson by lazy {
            val gsonBuilder = GsonBuilder()
            gsonBuilder.registerTypeHierarchyAdapter(DiffOperationType::class.java, DiffOperationTypeParser())
            gsonBuilder.create()
        }

        fun fromData(json: String): CatalogDiff? {
            // Any exception during parsing is logged and turned into null, so callers must handle
            // a null result.
            return try {
                gson.fromJson(json, CatalogDiff::class.java)
            } catch (ex: Exception) {
                // Parsing error
                Log.error("Error parsing CatalogDiff: $ex")
                null
            }
        }
    }
}
