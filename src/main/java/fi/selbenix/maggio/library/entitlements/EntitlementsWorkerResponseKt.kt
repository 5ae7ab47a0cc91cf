/*
 * Turns the worker's JSON body into an EntitlementsWorkerResponse and accepts two shapes. If a
 * "token" key is present, the token is decoded with JWT and the entitlements and expiry are read
 * from it, with alerts read from "alerts". Otherwise the flat fields are read directly:
 * entitlements, expires, refreshed_token, jwt and analytics. Both shapes read analytics data
 * through parseAnalyticsData. Exceptions from JSONObject, getString or date parsing reach the
 * caller, which is EntitlementsWorkerResponse.response.
 */
@file:JvmName("EntitlementsWorkerResponseKt")

package fi.selbenix.maggio.library.entitlements

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.common.extensions.ifNotNullOrBlank
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

@Throws(Exception::class)
internal fun entitlementsWorkerResponse(data: String): EntitlementsWorkerResponse {
    val json = JSONObject(data)

    // In the token shape, refreshedToken and jwt both take jwt.jwt, analytics is always null, and
    // a missing entitlements list becomes an empty product list.
    return if (json.has("token")) {
        val alertList = json.optJSONArray("alerts")
        // A malformed alerts array gives an empty list instead of failing the whole parse.
        val alerts: List<AlertDescription> = try {
            alertList?.let {
                Gson().fromJson<Array<AlertDescription>>(it.toString(), Array<AlertDescription>::class.java)
                        .toList()
            } ?: emptyList()
        } catch (exception: Exception) {
            emptyList()
        }

        val token = json.getString("token")
        val jwt = JWT(token)
        val analyticsData = parseAnalyticsData(json)
        EntitlementsWorkerResponse(
                entitlements = AccessEntitlements.accessToProducts(jwt.entitlements?.toList()
                        ?: emptyList()),
                expiryDate = jwt.expiryDate,
                refreshedToken = jwt.jwt,
                jwt = jwt.jwt,
                analytics = null,
                analyticsData = analyticsData,
                alerts = alerts)
    } else {
        EntitlementsWorkerResponse(
                entitlements = parseEntitlements(json.optJSONArray("entitlements")),
                expiryDate = parseOptionalDate(json.optString("expires")),
                refreshedToken = json.optString("refreshed_token")?.ifNotNullOrBlank(),
                jwt = json.getString("jwt"),
                analytics = parseAnalytics(json.optJSONObject("analytics")),
                analyticsData = parseAnalyticsData(json),
                alerts = emptyList())
    }
}

private fun parseAnalytics(json: JSONObject?): AnalyticsEntitlements? {
    if (json == null) {
        return null
    }
    val jsonArray = json.optJSONArray("entitlements")
    // A missing entitlements array gives an empty array, and the strings are sorted before they
    // are stored.
    val entitlements = jsonArray?.let {
        Array(jsonArray.length()) { index ->
            jsonArray.getString(index)
        }
    } ?: emptyArray<String>()

    // If the address fails to parse with Gson, a warning is logged and populatedData is null. The
    // as? cast also yields null when there is no address object.
    val populatedData = json.optJSONObject("address")?.let { address ->
        try {
            Gson().fromJson(address.toString(), HashMap::class.java)
        } catch (exception: Exception) {
            Log.warn("Unable to parse address data")
            null
        }
    } as? Map<String, Any?>

    return fi.selbenix.maggio.library.entitlements.AnalyticsEntitlements(entitlements.sortedArray(), populatedData)
}

fun parseAnalyticsData(serverResponse: JSONObject): Map<*, *>? {
    val objectMapper = ObjectMapper()
    var analyticsData: Map<*, *>? = null
    // When analytics_data is present, the function returns here even if parsing failed and
    // analyticsData is still null, so user.analytics_attributes is never checked in that case.
    if (serverResponse.has("analytics_data")) {
        try {
            analyticsData = objectMapper.readValue(
                    serverResponse.getJSONObject("analytics_data").toString(),
                    HashMap::class.java)
        } catch (e: Exception) {
            //parse anyway!
        }
        return analyticsData
    }

    // This fallback is used only when analytics_data is absent. With neither key, or a failed
    // parse, the result is null.
    if (serverResponse.has("user")) {
        val user = serverResponse.getJSONObject("user")
        if (user.has("analytics_attributes")) {
            try {
                analyticsData = objectMapper.readValue(
                        user.getJSONObject("analytics_attributes").toString(),
                        HashMap::class.java)
            } catch (e: Exception) {
                //parse anyway!
            }
        }
    }
    return analyticsData
}

@Throws(Exception::class)
private fun parseEntitlements(jsonArray: JSONArray?): AccessEntitlements {
    if (jsonArray == null) {
        return AccessEntitlements.noAccessEntitlements()
    }

    var allAccess = false
    val productList = mutableListOf<String>()
    // Each element must be an object. An all_access element sets the flag, and a later one
    // overwrites an earlier one. Any other element is read by its first key only, and that key is
    // added when its value is true. For example, [{"a":true},{"b":false}] gives access to [a]. A
    // non-boolean value throws.
    for (i in 0..jsonArray.length() - 1) {
        val entNode = jsonArray.getJSONObject(i)
        if (entNode.has("all_access")) {
            allAccess = entNode.getBoolean("all_access")
        } else {
            entNode.keys().apply {
                if (this.hasNext()) {
                    val entKey = this.next()
                    if (entNode.getBoolean(entKey)) {
                        productList.add(entKey)
                    }
                }
            }
        }
    }

    // all_access true wins over any listed products, and an empty product list means no access.
    return if (true == allAccess) {
        AccessEntitlements.allAccessEntitlements()
    } else if (productList.isNotEmpty()) {

        AccessEntitlements.accessToProducts(productList)
    } else {
        AccessEntitlements.noAccessEntitlements()
    }
}

@Throws(Exception::class)
private fun parseOptionalDate(dateString: String?): Date? {
    // A missing "expires" key reaches here as the empty string from optString and gives null.
    if (dateString == null || dateString.isEmpty()) {
        return null
    }
    // The pattern expects a UTC timestamp with milliseconds and a literal Z. Any other text throws
    // a ParseException, which propagates to the caller.
    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
    simpleDateFormat.timeZone = TimeZone.getTimeZone("GMT")
    return simpleDateFormat.parse(dateString)
}
