/*
 * Immutable result of parsing one authorization response, passed from
 * DistAuthorizationResponseParser to DistAuthorizationResponseProcessor; authorization is null
 * whenever entitlements, blob or expiry are missing.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.editions.internal.model.AlertConfiguration
import fi.selbenix.editions.internal.model.ProductAccessInformation
import org.json.JSONObject

data class DistAuthorizationResponse(
    val authorization: DistAuthorization?,
    val token: String?,
    val maggioBearerToken: String?,
    val loginCredentialsAuthorized: Boolean,
    val authenticated: Boolean,
    val productAccessInformation: ProductAccessInformation?,
    val userDisplayName: String?,
    val analyticsAttributes: JSONObject?,
    val alertDescription: AlertConfiguration?
)
