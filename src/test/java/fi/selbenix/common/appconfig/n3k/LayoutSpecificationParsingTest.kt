/*
 * Checks the Gson parsing of layout specifications. Expression trees parse into ExpressionTreeNode
 * values, and malformed or unsupported parts throw JsonParseException. A whole LayoutSpecification
 * is null unless "enable" is true and every part parses. spec builds the smallest specification
 * the tests need: one article layout holding the given content node, with every other section
 * empty.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonParseException
import fi.selbenix.editions.internal.util.ParseUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LayoutSpecificationParsingTest {
    private val gson = ParseUtils.newGson()
    private fun expression(json: String) = gson.fromJson(json, ExpressionTreeNode::class.java)
    /**
     * The enable text is spliced in right after the opening brace, so passing "" leaves the key
     * out entirely.
     */
    private fun spec(enable: String, node: String) = gson.fromJson("""{$enable"articleLayouts":[{"conditional":{"atom":{"ref":{"name":"true"}}},
        "content":{"columnSpan":{"atom":{"number":1}},"bindings":[],"squeezeOrder":[],"content":{"content":[$node]}}}],
        "fragmentLayouts":[],"titleLayouts":[],"bannerLayouts":[],"colors":[],"fonts":[],"textStyles":{},"conditionalDateFormats":{},
        "screenLayouts":[],"bindings":[],"layoutModifiers":{},"templates":[]}""", LayoutSpecification::class.java)

    @Test
    fun readsExpressionTreesAndRejectsUnknownParts() {
        val number = ExpressionTreeNode.Atom(ExpressionTreeAtom.Number(2.0))
        val width = ExpressionTreeNode.Atom(ExpressionTreeAtom.Reference(ExpressionTreeReference("self",
            ExpressionTreeReferenceSpecifier.Name("width", null, optional = true))))
        // "<=" maps to LTE, and the specifier ["width", true] becomes Name("width", null, optional
        // = true); the number 2 is read as 2.0.
        assertEquals(ExpressionTreeNode.Operation(ExpressionOperator.LTE, width, number), expression(
            """{"operation":{"operator":"<=","operands":[{"atom":{"ref":{"name":"self","specifier":{"name":["width",true]}}}},{"atom":{"number":2}}]}}"""))
        // An "n_u" atom pairs a number with a unit, here 12 and "sp".
        assertEquals(ExpressionTreeNode.Atom(ExpressionTreeAtom.NumberAndUnit(12.0, SizeUnit.SP)), expression("""{"atom":{"n_u":{"n":12,"u":"sp"}}}"""))

        for (bad in listOf(
            """{"operation":{"operator":"=","operands":[{"atom":{"number":1}},{"atom":{"number":2}}]}}""",
            """{"operation":{"operator":"+","operands":[{"atom":{"number":1}}]}}""",
            """{"atom":{"boolean":true}}""",
            """{"atom":{"ref":{"name":"f","specifier":{"apply":[[],false]}}}}""",
            """{"value":1}""",
        )) {
            // Rejected in turn: operator "=", "+" with a single operand, a boolean atom, an
            // "apply" specifier with empty arguments, and a node with no known key.
            assertThrows(bad, JsonParseException::class.java) { expression(bad) }
        }
    }

    @Test
    fun aDisabledOrMalformedSpecificationIsNoSpecification() {
        assertNotNull(spec("\"enable\":true,", """{"spacer":{}}"""))
        // The same content with enable false, or with the key left out, gives null instead of a
        // specification.
        assertNull(spec("\"enable\":false,", """{"spacer":{}}"""))
        assertNull(spec("", """{"spacer":{}}"""))
        // An unsupported content node also yields null rather than an exception.
        assertNull(spec("\"enable\":true,", """{"video":{}}"""))
    }
}
