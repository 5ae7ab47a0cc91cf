/*
 * Turns a raw response string into a DistAuthorizationResponse by reading the authorization
 * object, the top-level tokens and flags, product access and an optional alert. Any exception is
 * logged and yields null. This includes a missing authorization object.
 */
package fi.selbenix.editions.internal.entitlements

import com.google.gson.Gson
import fi.selbenix.common.DateFormatProvider
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.model.AlertConfiguration
import fi.selbenix.editions.internal.model.ProductAccessInformation
import org.json.JSONObject

object DistAuthorizationResponseParser {

    fun parseResponse(response: String): DistAuthorizationResponse? {
        return try {
            val responseJson = JSONObject(response)
            // The !! makes a response without an authorization object throw, so the whole parse
            // returns null rather than a partial result.
            val authorizationJson = responseJson.optJSONObject("authorization")!!
            val exchangeTokenBlob = authorizationJson.optString("blob", "")
            val expiryDateText = authorizationJson.optString("expires", "")
            val expiryDate = DateFormatProvider.parseWithoutTimeZone(expiryDateText)
            val entitlementsJson = authorizationJson.optJSONObject("entitlements")
            val entitlements = DistEntitlementsParser.parseEntitlements(entitlementsJson)
            val userJson = authorizationJson.optJSONObject("user")
            val userDisplayName = userJson?.optString("display_name")
            val analyticsAttributes = userJson?.optJSONObject("analytics_attributes")

            // optString returns an empty string for absent keys, so these tokens are never null;
            // the processor ignores a blank token.
            val token = responseJson.optString("token")
            val maggioBearerToken = responseJson.optString("maggio_bearer_token")
            // Absent or non-boolean flags read as false.
            val loginCredentialsAuthorized = responseJson.optBoolean("login_credentials_authorized")
            val isAuthenticated = responseJson.optBoolean("authenticated")

            val productAccessInformation =
                if (responseJson.optJSONArray("product_access") != null) ProductAccessInformation(response) else null

            val alertDescriptionJson = responseJson.optJSONObject("alert")
            val alertDescription =
                alertDescriptionJson?.let { Gson().fromJson(it.toString(), AlertConfiguration::class.java) }

            val authorization = DistAuthorization.from(entitlements, exchangeTokenBlob, expiryDate)
            DistAuthorizationResponse(
                authorization,
                token,
                maggioBearerToken,
                loginCredentialsAuthorized,
                isAuthenticated,
                productAccessInformation,
                userDisplayName,
                analyticsAttributes,
                alertDescription,
            )
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }
}
