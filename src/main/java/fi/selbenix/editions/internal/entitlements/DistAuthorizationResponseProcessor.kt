/*
 * Applies a parsed authorization response to app state and classifies the login outcome. Product
 * access and analytics attributes are applied on every call. When hadCredentialsInput is non-null,
 * the token, display name and alert are stored and a Result is picked from the flags. Otherwise OK
 * is returned and nothing more is stored.
 */
package fi.selbenix.editions.internal.entitlements

import android.content.SharedPreferences
import fi.selbenix.editions.internal.model.IssuesJsonAlertConfigurationStore
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import fi.selbenix.editions.internal.model.PublisherData
import fi.selbenix.editions.internal.model.PublisherDataStore
import org.json.JSONObject

class DistAuthorizationResponseProcessor(
    private val sharedPreferences: SharedPreferences,
    private val publisherDataStore: PublisherDataStore?,
    private val issuesJsonAlertConfigurationStore: IssuesJsonAlertConfigurationStore?,
    private val analyticsAttributesHandler: ((JSONObject) -> Unit)?,
) {
    private val productAccessInformationProvider = ProductAccessInformationProvider.INSTANCE

    /**
     * Outcome kinds: wrong credentials, valid credentials without access, no credentials supplied,
     * or success.
     */
    enum class Result {
        OK,
        BAD_CREDENTIALS,
        NO_AUTH_FOR_CREDENTIALS,
        DID_NOT_AUTHENTICATE,
    }

    fun processResponse(response: DistAuthorizationResponse, hadCredentialsInput: Boolean? = false): Result {
        response.productAccessInformation?.let {
            productAccessInformationProvider.setProductAccessInformation(it)
        }
        response.analyticsAttributes?.let { analyticsAttributes ->
            analyticsAttributesHandler?.invoke(analyticsAttributes)
        }
        // The let block returns from the function itself, so the elvis branch is reached only when
        // hadCredentialsInput is null; the default false takes the block.
        hadCredentialsInput?.let { hadCredentialsInput ->
            response.token?.takeIf { it.isNotBlank() }?.let { token ->
                sharedPreferences.edit().putString("maggio-token", token).apply()
            }

            response.userDisplayName?.takeIf { it.isNotBlank() }?.let { userDisplayName ->
                publisherDataStore?.publisherData = PublisherData(userDisplayName)
            }

            response.alertDescription?.let { alertDescription ->
                issuesJsonAlertConfigurationStore?.alertConfiguration = alertDescription
            }

            // Example: credentials given with authenticated true and loginCredentialsAuthorized
            // false gives NO_AUTH_FOR_CREDENTIALS. Without credentials input the result is
            // DID_NOT_AUTHENTICATE even if authenticated is true.
            return when {
                hadCredentialsInput && !response.authenticated -> { Result.BAD_CREDENTIALS }
                hadCredentialsInput && response.authenticated && !response.loginCredentialsAuthorized -> {
                    Result.NO_AUTH_FOR_CREDENTIALS
                }
                !hadCredentialsInput -> {
                    Result.DID_NOT_AUTHENTICATE
                }
                else -> {
                    Result.OK
                }
            }
        } ?: return Result.OK
    }
}
