/*
 * Gson deserializer that maps an operator symbol from JSON to its ExpressionOperator value. It
 * fails on anything that is not a primitive, or that is not one of the thirteen listed symbols.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class ExpressionOperatorDeserializer : JsonDeserializer<ExpressionOperator> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ExpressionOperator {
        json ?: throw JsonParseException("Can't parse null")

        if (!json.isJsonPrimitive) {
            throw JsonParseException("Operator must be a primitive")
        }

        // asString also accepts number and boolean primitives, but their text never matches a
        // branch (for example, 2 becomes "2"), so they reach the exception. Matching is exact, so
        // " + " with spaces also fails.
        val primitive = json.asJsonPrimitive.asString
        when (primitive) {
            "+" -> return ExpressionOperator.ADDITION
            "-" -> return ExpressionOperator.SUBTRACTION
            "*" -> return ExpressionOperator.MULTIPLICATION
            "/" -> return ExpressionOperator.DIVISION
            "==" -> return ExpressionOperator.EQUALS
            "!=" -> return ExpressionOperator.NOT_EQUALS
            "<" -> return ExpressionOperator.LT
            ">" -> return ExpressionOperator.GT
            "<=" -> return ExpressionOperator.LTE
            ">=" -> return ExpressionOperator.GTE
            "&&" -> return ExpressionOperator.AND
            "||" -> return ExpressionOperator.OR
            "??" -> return ExpressionOperator.NIL_COALESCE
            else -> throw JsonParseException("Unrecognized operator string '$primitive'")
        }
    }
}
