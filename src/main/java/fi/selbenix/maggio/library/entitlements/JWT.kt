/*
 * Decodes the second dot-separated segment of a JWT as URL-safe Base64 JSON and exposes its "ent"
 * array and "exp" time. Both properties stay null when there are fewer than two segments.
 */
package fi.selbenix.maggio.library.entitlements

import android.util.Base64
import fi.selbenix.common.Log
import org.json.JSONObject
import java.util.Date
import java.util.concurrent.TimeUnit

private val jwtSpec = Base64.URL_SAFE

class JWT(val jwt: String) {

    var entitlements: Array<String>? = null
        private set

    var expiryDate: Date? = null
        private set

    init {
        val elements = jwt.split(".")
        if (elements.size < 2) {
            entitlements = null
            expiryDate = null
        } else {
            val json = Base64.decode(elements[1], jwtSpec)
                .toString(Charsets.UTF_8)
            try {
                val jsonObject = JSONObject(json)
                val jsonEnts = jsonObject.getJSONArray("ent")
                val ents =
                    (0 until jsonEnts.length()).map {
                        i -> jsonEnts.getString(i)
                    }
                entitlements = ents.toTypedArray()

                // "exp" is read as seconds since the epoch, so 1465383587 becomes 1465383587000
                // ms; a missing or zero value leaves expiryDate null.
                val expiry = jsonObject.optLong("exp", 0)
                if (expiry > 0) {
                    val millis = TimeUnit.SECONDS.toMillis(expiry)
                    expiryDate = Date(millis)
                } else {
                    expiryDate = null
                }
            } catch (exception: Exception) {
                // Parse errors are only logged and the object is still built; if "ent" was
                // missing, both properties stay null.
                Log.warn(exception)
            }
        }
    }
}
