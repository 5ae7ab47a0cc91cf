/*
 * Builds a LayoutSpecification by reading each named field of a JSON object through the Gson
 * context. Generic map and list fields use TypeToken types, and arrays are copied into Lists. The
 * method returns null, instead of throwing, for null or non-object input, for enable being false,
 * and for any exception raised while the fields are read, which it logs as a warning. Only a null
 * context throws JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.Log
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.HashMap

public class LayoutSpecificationDeserializer : JsonDeserializer<LayoutSpecification> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): LayoutSpecification? {
        if (json == null) {
            return null
        }

        if (context == null) {
            throw JsonParseException("Context must not be null")
        }

        if (json !is JsonObject) {
            // Unlike a missing context, a wrong JSON shape is logged and turned into a null
            // result.
            Log.error("Expected a JSON object for LayoutSepcification, got ${json}")
            return null
        }

        return try {
            // enable is read first so that a disabled specification returns null before any other
            // key is needed. If "enable" is absent, the context yields null at this non-null
            // declared type, which throws and is caught below.
            val enable: Boolean = context.deserialize(json.get("enable"), Boolean::class.java)
            if (!enable) {
                Log.info("LayoutSpecification.enable was false, returning null")
                return null
            }
            // An absent list key deserializes to null, and calling toList on it throws, so every
            // such key is required. ignoreArticles below is the one field that may be absent and
            // stay null.
            val articleLayouts = context.deserialize<Array<ItemLayout>>(json.get("articleLayouts"), Array<ItemLayout>::class.java).toList()
            val fragmentLayouts = context.deserialize<Array<FragmentLayout>>(json.get("fragmentLayouts"), Array<FragmentLayout>::class.java).toList()
            val ignoreArticles = context.deserialize<ExpressionTreeNode>(json.get("ignoreArticles"), ExpressionTreeNode::class.java)
            val titleLayouts = context.deserialize<Array<ItemLayout>>(json.get("titleLayouts"), Array<ItemLayout>::class.java).toList()
            val bannerLayouts = context.deserialize<Array<ItemLayout>>(json.get("bannerLayouts"), Array<ItemLayout>::class.java).toList()
            val colors = context.deserialize<Array<LayoutColor>>(json.get("colors"), Array<LayoutColor>::class.java).toList()
            val fonts = context.deserialize<Array<FontFamily>>(json.get("fonts"), Array<FontFamily>::class.java).toList()
            val textStyles = context.deserialize<HashMap<String, TextStyle>>(json.get("textStyles"), TypeToken.getParameterized(HashMap::class.java, String::class.java, TextStyle::class.java).type).toMap()
            // The JSON key "conditionalDateFormats" maps each string to a list of
            // ConditionalDateFormat entries. If the key is absent, the null result fails the
            // constructor's non-null parameter check.
            val dateFormats = context.deserialize<HashMap<String, List<ConditionalDateFormat>>>(json.get("conditionalDateFormats"), TypeToken.getParameterized(HashMap::class.java, String::class.java, TypeToken.getParameterized(ArrayList::class.java, ConditionalDateFormat::class.java).type).type)
            val screenLayouts = context.deserialize<Array<ScreenLayout>>(json.get("screenLayouts"), Array<ScreenLayout>::class.java).toList()
            val bindings = context.deserialize<Array<ConditionalBindings>>(json.get("bindings"), Array<ConditionalBindings>::class.java).toList()
            val layoutModifiers: LayoutModifiers = context.deserialize<LayoutModifiers>(json.get("layoutModifiers"), LayoutModifiers::class.java)
            // templates is a list of maps, with each map taking a string to a Template.
            val templates: List<Map<String, Template>> = context.deserialize<ArrayList<Map<String, Template>>>(json.get("templates"), TypeToken.getParameterized(ArrayList::class.java, TypeToken.getParameterized(HashMap::class.java, String::class.java, Template::class.java).type).type).toList()
             // enable is always true at this point, since false returned null above.
             LayoutSpecification(
                 enable,
                 articleLayouts,
                 fragmentLayouts,
                 ignoreArticles,
                 titleLayouts,
                 bannerLayouts,
                 colors,
                 fonts,
                 textStyles,
                 dateFormats,
                 screenLayouts,
                 bindings,
                 layoutModifiers,
                 templates
             )
        } catch (e: Exception) {
            // Any exception from the reads above, including a nested JsonParseException or a null
            // check, is logged here and turned into a null result.
            Log.warn("Caught an error parsing LayoutSpecification")
            Log.warn(e)
            null
        }
    }
}
