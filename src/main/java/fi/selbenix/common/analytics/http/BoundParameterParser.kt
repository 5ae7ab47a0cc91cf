/*
 * Gson deserializer that picks the BoundParameter implementation from the object's "type" field;
 * only "consent" is recognised, and any other type or a null element gives null.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class BoundParameterParser : JsonDeserializer<BoundParameter?> {

  override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): BoundParameter? {
    val jsonObject = json?.asJsonObject ?: return null
    return when (jsonObject["type"].asString) {
      "consent" -> BoundParameterConsent.fromConfig(jsonObject)
      else -> null
    }
  }
}
