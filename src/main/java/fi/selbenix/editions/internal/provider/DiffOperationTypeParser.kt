/*
 * Gson deserializer that maps the "op" string "+" to ADD and "-" to REMOVE. A null element or any
 * other string throws, so the whole diff fails to deserialize rather than carrying an unknown
 * operation.
 */
package fi.selbenix.editions.internal.provider

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class DiffOperationTypeParser : JsonDeserializer<DiffOperationType> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): DiffOperationType {
        val operationString = json?.asString ?: throw Exception("could not get operation")
        return when (operationString) {
            "+" -> DiffOperationType.ADD
            "-" -> DiffOperationType.REMOVE
            else -> { throw Exception("operation not permited") }
        }
    }
}
