/*
 * Turns a signed token into the app's debug switch. didReceiveJwt saves a token from an incoming
 * intent's data URI without checking it. setDebugModeIfNeeded later reads that token back,
 * verifies its elliptic-curve signature against an embedded public key, checks its claims and
 * expiry, and applies the result through updateDebugMode. Each setDebugModeIfNeeded call sets the
 * flags anew, so a missing, invalid, foreign or expired token turns debug mode off rather than
 * keeping an earlier value. A saved token has no effect until setDebugModeIfNeeded runs.
 */
package fi.selbenix.maggio.library

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Base64
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.Log
import io.jsonwebtoken.Claims
import io.jsonwebtoken.Jws
import io.jsonwebtoken.Jwts
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Security
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Date
import org.spongycastle.jce.provider.BouncyCastleProvider

@SuppressLint("ApplySharedPref")
object DebugMode {

    data class DebugModeSettings(
            val expirationDate: Date,
            val debugModeEnabled: Boolean,
            val applicationId: String
    ) {
        companion object {
            @Suppress("ktlint:standard:max-line-length")
            fun from(jwt: Jws<Claims>): DebugModeSettings? {
                // A missing debug_mode or application_id claim, or one of another type, makes the
                // cast throw. A token without an expiration fails the non-null constructor
                // parameter. Any of these is logged and gives null.
                return try {
                    val expirationDate = jwt.body.expiration
                    val isDebugModeEnabled = jwt.body["debug_mode"] as Boolean
                    val applicationId = jwt.body["application_id"] as String
                    DebugModeSettings(expirationDate, isDebugModeEnabled, applicationId)
                } catch (e: Exception) {
                    Log.error(e)
                    null
                }
            }
        }
    }

    init {
        // Registers the provider named "SC" that ecPubKeyFromString requests from KeyFactory; this
        // runs once, on first access to the object, before any of its methods.
        Security.addProvider(BouncyCastleProvider())
    }

    private fun decodeJwt(
            encodedPublicKey: String,
            compactJws: String,
    ): Jws<Claims>? {
        var jws: Jws<Claims>? = null
        // A signature that does not match the key, a malformed token or an unreadable key throws
        // here; the exception is logged and null is returned.
        try {
            jws =
                    Jwts
                            .parser()
                            .setSigningKey(ecPubKeyFromString(encodedPublicKey))
                            .parseClaimsJws(compactJws)
        } catch (e: Exception) {
            Log.error(e)
        }
        return jws
    }

    private fun ecPubKeyFromString(encodedPublicKey: String): ECPublicKey {
        val kf = KeyFactory.getInstance("ECDSA", "SC")
        // The string is Base64 text of an X.509-encoded public key; the cast below fails if the
        // decoded key is not an EC key.
        val encodedPublicKeyInBytes = Base64.decode(encodedPublicKey, Base64.DEFAULT)
        val pub: PublicKey = kf.generatePublic(X509EncodedKeySpec(encodedPublicKeyInBytes))
        return pub as ECPublicKey
    }

    private fun saveDebugModeSettingsFromIntent(
            intent: Intent,
            preferences: SharedPreferences,
    ): Boolean {
        // Only a URI whose host is "set" and that carries a token query parameter is accepted; any
        // other intent returns false and leaves the stored token as it was.
        val uri = intent.data ?: return false
        val path = uri.host ?: return false
        if (path != "set") return false
        val jwtString = uri.getQueryParameter("token") ?: return false

        // commit writes synchronously, so a setDebugModeIfNeeded call made right afterwards
        // already reads the new token.
        preferences
                .edit()
                .putString("DebugMode.jwt", jwtString)
                .commit()
        return true
    }

    internal fun decodeDebugModeSettings(
            context: Context,
            jwtString: String?,
    ): DebugModeSettings? {
        // The inner return leaves the function directly. A null string, failed verification,
        // unreadable claims or an application_id other than this app's package name all give null.
        return jwtString
                ?.let { string ->
                    return decodeJwt(
                            encodedPublicKey =
                            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAETcbJ+RhP4jfCTYbjifETJ0LrozMy\n" +
                                    "MT7DjbiuNP/2CqAPQQCVtd7DW5louXdVFwOVf8pLqNFFxFvgG0DpXusyfA==",
                            compactJws = string,
                    )
                            ?.let { jwt -> DebugModeSettings.from(jwt) }
                            ?.takeIf { debugModeSettings -> debugModeSettings.applicationId == context.packageName }
                }
    }

    fun setDebugModeIfNeeded(context: Context, preferences: SharedPreferences) {
        // Here, we read JWT token from SharedPreferences and then pass it to be decoded
        val jwtString = preferences.getString("DebugMode.jwt", null)

        val settings = decodeDebugModeSettings(context, jwtString)

        // Without settings the timestamp is 0, which is never later than now, so both flags end up
        // false; a valid token that expired one second ago also gives false.
        val debugModeEnabled = settings?.debugModeEnabled ?: false
        val expirationTimeStamp = settings?.expirationDate?.time ?: 0L

        val isTimeValid = (expirationTimeStamp > Date().time)
        val isAlphaBuild = debugModeEnabled && isTimeValid

        // Configure general debug mode here
        updateDebugMode(isAlphaBuild)
    }

    private fun updateDebugMode(isEnabled: Boolean) {
        // Both flags take the same value: enabling debug mode also turns off certificate pinning
        // for the download queue, and false sets both back.
        AlphaBuildSettings.INSTANCE.setIsAlphaBuild(isEnabled)
        UrlDownloadQueueSettingsPrivateApi.setCertificatePinningDisabled(isEnabled)
    }

    @JvmStatic
    fun didReceiveJwt(
            preferences: SharedPreferences,
            intent: Intent,
    ): Boolean {
        // Only stores the token, returning whether the intent carried one in the expected form.
        return saveDebugModeSettingsFromIntent(intent, preferences)
    }
}
