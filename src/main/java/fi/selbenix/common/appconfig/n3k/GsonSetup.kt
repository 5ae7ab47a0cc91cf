/*
 * Registers the custom deserializers for the configuration model types on a builder that the
 * caller supplies. Nested lookups made through a JsonDeserializationContext can only reach these
 * adapters if they are registered here. The function has to run before the builder creates its
 * Gson instance. Two of the registered types come from outside this package: one from the
 * analytics package and one from the parent appconfig package.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.GsonBuilder
import fi.selbenix.common.analytics.http.BoundParameter
import fi.selbenix.common.analytics.http.BoundParameterParser
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.ColorGroupDeserializer

fun registerTypeAdapters(gsonBuilder: GsonBuilder) {
    gsonBuilder.registerTypeAdapter(ColorVariantsOrReference::class.java, ColorVariantsOrReferenceDeserializer())
    gsonBuilder.registerTypeAdapter(ElementPadding::class.java, ElementPaddingDeserializer())
    gsonBuilder.registerTypeAdapter(ExpressionTreeAtom::class.java, ExpressionTreeAtomDeserializer())
    // The Index and Call branches of ExpressionTreeReferenceSpecifierDeserializer turn their
    // payloads into nodes through the context, so they depend on this adapter.
    gsonBuilder.registerTypeAdapter(ExpressionTreeNode::class.java, ExpressionTreeNodeDeserializer())
    gsonBuilder.registerTypeAdapter(ExpressionOperator::class.java, ExpressionOperatorDeserializer())
    // Registering this adapter also makes the nested specifier at element 2 resolve recursively.
    gsonBuilder.registerTypeAdapter(ExpressionTreeReferenceSpecifier::class.java, ExpressionTreeReferenceSpecifierDeserializer())
    gsonBuilder.registerTypeAdapter(LayoutNode::class.java, LayoutNodeDeserializer())
    gsonBuilder.registerTypeAdapter(LayoutSpecification::class.java, LayoutSpecificationDeserializer())
    gsonBuilder.registerTypeAdapter(ParsedPadding::class.java, ParsedPaddingDeserializer())
    gsonBuilder.registerTypeAdapter(TemplateBody::class.java, TemplateBodyDeserializer())
    gsonBuilder.registerTypeAdapter(TextStyle::class.java, TextStyleDeserializer())
    gsonBuilder.registerTypeAdapter(BoundParameter::class.java, BoundParameterParser())
    gsonBuilder.registerTypeAdapter(ChildLayout::class.java, ChildLayoutDeserializer())
    gsonBuilder.registerTypeAdapter(FlowAlignment::class.java, FlowAlignmentDeserializer())
    gsonBuilder.registerTypeAdapter(ColorGroup::class.java, ColorGroupDeserializer())
}
