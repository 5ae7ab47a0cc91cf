/*
 * Turns JSON into an ExpressionTreeNode. An object with an "atom" key is handed whole to the
 * context as an Atom. An "operation" object is built by hand from its operator and a two-element
 * operands array. Each operand is parsed by asking the context for ExpressionTreeNode again, so
 * when this class is registered for that type, nested operations recurse through it to any depth.
 * Every malformed shape ends in JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class ExpressionTreeNodeDeserializer : JsonDeserializer<ExpressionTreeNode> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ExpressionTreeNode {
        if (context == null) {
            throw JsonParseException("Context required")
        }

        if (json is JsonObject) {
            // "atom" is checked first, so an object carrying both keys is read as an Atom.
            if (json.has("atom")) {
                return context.deserialize(json, ExpressionTreeNode.Atom::class.java)
            } else if (json.has("operation")) {
                val operationJson = json.get("operation")
                if (operationJson.isJsonObject) {
                    val operation = operationJson.asJsonObject
                    if (!operation.has("operator") || !operation.has("operands")) {
                        throw JsonParseException("Expected operator and operands for operation $operation")
                    }
                    val operator = context.deserialize<ExpressionOperator>(operation.get("operator"), ExpressionOperator::class.java)
                    val operands = when {
                        operation.get("operands").isJsonArray -> {
                            val operands = operation.get("operands").asJsonArray
                            // Exactly two operands are expected; any other count is an error.
                            if (operands.size() != 2) {
                                throw JsonParseException("Expected two operands, got $operands")
                            }
                            // For example, [{"atom":...},{"operation":...}] gives a leaf as p1 and
                            // a subtree as p2, because array order is kept.
                            val operand1 = context.deserialize<ExpressionTreeNode>(operands[0], ExpressionTreeNode::class.java)
                            val operand2 = context.deserialize<ExpressionTreeNode>(operands[1], ExpressionTreeNode::class.java)
                            operand1 to operand2
                        }
                        else -> {
                            throw JsonParseException("Expected an array of operands, got " + operation.get("operands"))
                        }
                    }
                    return ExpressionTreeNode.Operation(operator, operands.first, operands.second)
                } else {
                    throw JsonParseException("Expected a JSON object for operation")
                }
            } else {
                throw JsonParseException("Unrecognized ExpressionTreeNode type")
            }
        } else {
            // A null json also fails the is-check and reaches here, reported as "got null".
            throw JsonParseException("Expected a JSON object for ExpressionTreeNode, got $json")
        }
    }
}
