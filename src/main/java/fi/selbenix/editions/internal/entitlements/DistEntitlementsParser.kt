/*
 * Turns an entitlements JSON object into IssueAccessEntitlements. The result is either a blanket
 * "everything" grant or a list of GUID strings plus a list of product grants limited by date
 * ranges. parseEntitlements chooses the branch and hands the arrays to parseGuids and
 * parseProducts. Those helpers drop malformed elements with a warning instead of failing the whole
 * parse. A missing array stays null rather than becoming an empty list.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.DateFormatProvider
import fi.selbenix.common.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

object DistEntitlementsParser {

    /**
     * Returns null only for a null object; a missing "everything" key reads as false through
     * optBoolean and falls through to the GUID and product branch.
     */
    fun parseEntitlements(json: JSONObject?): IssueAccessEntitlements? {
        json ?: run {
            Log.warn { "No entitlements" }
            return null
        }

        val accessToEverything = json.optBoolean("everything")
        val newEntitlements = if (accessToEverything) {
            // "everything" is expected to be the only key. Extra keys are just logged, so
            // {"everything":true,"guids":[...]} still grants everything and its guids are never
            // read.
            if (json.length() > 1) {
                Log.warn { "Unexpected amount of entitlements values when 'everything: true': $json" }
            }
            IssueAccessEntitlements.accessToEverything()
        } else {
            val guids = parseGuids(json.optJSONArray("guids"))
            val products = parseProducts(json.optJSONArray("products"))
            IssueAccessEntitlements.access(guids, products)
        }
        return newEntitlements
    }

    private fun parseGuids(guidsJson: JSONArray?): List<String>? {
        guidsJson ?: run {
            return null
        }

        // Element order is kept, and nulls are removed by filterNotNull after mapping.
        return (0 until guidsJson.length()).map { i ->
            guidsJson.optString(i) ?: run {
                Log.warn { "Invalid guid at index $i" }
                return@map null
            }
        }.filterNotNull()
    }

    private fun parseProducts(tagProductsJson: JSONArray?): List<IssueProductAccessEntitlement>? {
        tagProductsJson ?: run {
            return null
        }

        return (0 until tagProductsJson.length()).map { i ->
            val tagProduct = tagProductsJson.optJSONObject(i) ?: run {
                Log.warn { "Invalid product json at index $i" }
                return@map null
            }
            val productTag = tagProduct.optString("product_tag")

            val rangesJson = tagProduct.optJSONArray("ranges")
            // Created lazily on the first valid range. When "ranges" is absent or empty, the
            // product is built with null ranges rather than an empty list.
            var ranges: MutableList<List<Date>>? = null
            // A single invalid range discards the whole product
            var rangesValid = true
            if (rangesJson != null) {
                for (j in 0 until rangesJson.length()) {
                    val rangeJson = rangesJson.optJSONObject(j)
                    if (rangeJson == null) {
                        Log.warn { "Invalid range json at index $j" }
                        rangesValid = false
                        break
                    }
                    val fromDateStr = rangeJson.optString("from")
                    val toDateStr = rangeJson.optString("to")

                    if (fromDateStr.isBlank() || toDateStr.isBlank()) {
                        Log.warn { "Missing from and/or to fields: $rangeJson" }
                        rangesValid = false
                        break
                    }

                    // A date string that DateFormatProvider cannot parse returns null here, which
                    // the next check treats like a missing field.
                    val fromDate = DateFormatProvider.parseWithoutTimeZone(fromDateStr)
                    val toDate = DateFormatProvider.parseWithoutTimeZone(toDateStr)

                    if (fromDate == null || toDate == null) {
                        Log.warn { "Could not parse dates: $rangeJson" }
                        rangesValid = false
                        break
                    }
                    if (ranges == null) {
                        ranges = mutableListOf()
                    }
                    // Each range is stored as a two-element list, from then to; nothing checks
                    // that from comes before to.
                    ranges.add(listOf(fromDate, toDate))
                }
            }

            // For example, with ranges [{from,to}, {from only}], the second entry breaks the loop
            // and the whole product is dropped while other products in the array are still parsed.
            if (!rangesValid) {
                Log.warn { "Invalid dict range: $tagProduct" }
                return@map null
            }
            IssueProductAccessEntitlement(productTag, ranges)
        }.filterNotNull()
    }
}
