/*
 * Turns one JSON object into a LayoutNode variant, picking the variant by which key the object
 * contains. Keys are tested in a fixed order: styling, container, text, foreach, fragment, image,
 * rectangle, spacer. The first key present wins, and its value is passed back to the Gson context
 * to be deserialized as the matching node class and then wrapped. A null context, a non-object
 * element (a null element included) or an object with none of these keys raises JsonParseException
 * rather than returning a value.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

public class LayoutNodeDeserializer : JsonDeserializer<LayoutNode> {
    override fun deserialize(json: JsonElement?, typeOf: Type?, context: JsonDeserializationContext?): LayoutNode {
        if (context == null) {
            throw JsonParseException("Context required")
        }

        if (json !is JsonObject) {
            throw JsonParseException("Expected a JSON object for LayoutNode, got ${json}")
        }

        // Because the checks run in this order, an object holding both "styling" and "text"
        // becomes StylingContent, and all other keys are ignored.
        val styling = json.get("styling")
        if (styling != null) {
            return LayoutNode.StylingContent(
                context.deserialize(styling, StylingContentNode::class.java)
            )
        }

        val container = json.get("container")
        if (container != null) {
            return LayoutNode.ContainerContent(
                context.deserialize(container, ContainerContentNode::class.java)
            )
        }

        val text = json.get("text")
        if (text != null) {
            return LayoutNode.Text(
                context.deserialize(text, TextNode::class.java)
            )
        }

        val forEach = json.get("foreach")
        if (forEach != null) {
            return LayoutNode.ForEach(
                context.deserialize(forEach, ForEachNode::class.java)
            )
        }

        val fragment = json.get("fragment")
        if (fragment != null) {
            return LayoutNode.Fragment(
                context.deserialize(fragment, FragmentNode::class.java)
            )
        }

        val image = json.get("image")
        if (image != null) {
            return LayoutNode.Image(
                context.deserialize(image, ImageNode::class.java)
            )
        }

        val rectangle = json.get("rectangle")
        if (rectangle != null) {
            return LayoutNode.Rectangle(
                context.deserialize(rectangle, RectangleNode::class.java)
            )
        }

        // Only the presence of the key matters here. Its value is never read, so every spacer is
        // the same single LayoutNode.Spacer.
        val spacer = json.get("spacer")
        if (spacer != null) {
            return LayoutNode.Spacer
        }

        // For example, {"label": {}} matches no key and ends here, with the whole object shown in
        // the message.
        throw JsonParseException("Unrecognized LayoutNode type ${json}")
    }
}
