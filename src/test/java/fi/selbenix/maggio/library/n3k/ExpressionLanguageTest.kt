/*
 * Exercises the layout expression evaluator end to end. Small helpers write expression trees as
 * JSON text, Gson turns each into an ExpressionTreeNode, and evaluate runs it against a
 * DefaultContext. setUp builds that context from a parsed layout spec, whose date formats,
 * templates and bindings become names, and from a map of sample values bound to self. The tests
 * cover operators, reference chains, the number, text, colour and date functions, macros and
 * spec-defined names, checking both results and the exact errors thrown.
 */
package fi.selbenix.maggio.library.n3k

import android.app.Application
import fi.selbenix.common.appconfig.n3k.Color
import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.common.appconfig.n3k.ExpressionOperator
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.editions.internal.util.ParseUtils
import fi.selbenix.maggio.library.n3k.macros.DateFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Expressions are written as the layout spec JSON and evaluated against the names an article layout sees. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExpressionLanguageTest {
    /**
     * n, s and op write atom and operation nodes; strings are spliced in raw, so they must not
     * contain quotes.
     */
    private fun n(x: Number) = """{"atom":{"number":$x}}"""
    private fun s(x: String) = """{"atom":{"string":"$x"}}"""
    private fun op(o: String, a: String, b: String) = """{"operation":{"operator":"$o","operands":[$a,$b]}}"""
    /**
     * Each specifier step is a kind and a payload; the trailing boolean marks an optional step for
     * dot and is always false for at and args.
     */
    private fun dot(name: String, optional: Boolean = false) = "name" to "\"$name\",$optional"
    private fun at(index: String) = "index" to "$index,false"
    private fun args(vararg a: String) = "call" to "[${a.joinToString(",")}],false"
    /**
     * Folds the steps from the last backwards so each step nests the next one as its trailing
     * element: ref("self", dot("a"), at(n(1))) gives the specifier
     * {"name":["a",false,{"index":[{"atom":{"number":1}},false]}]}.
     */
    private fun ref(name: String, vararg chain: Pair<String, String>): String {
        val specifier = chain.foldRight("") { (kind, payload), next -> """{"$kind":[$payload${if (next == "") "" else ",$next"}]}""" }
        return """{"atom":{"ref":{"name":"$name"${if (specifier == "") "" else ",\"specifier\":$specifier"}}}}"""
    }
    /**
     * A call is a reference whose only specifier step is an argument list.
     */
    private fun call(name: String, vararg a: String) = ref(name, args(*a))
    /**
     * A name no scope defines; evaluated alone it yields null.
     */
    private val missing = ref("noSuchName")

    /**
     * The 'short' date format chooses its first pattern when isDateOnlyDate holds and the second
     * otherwise; the 'half' template divides its parameter by 2; of the two binding groups only
     * the one guarded by true applies, so gap is 8 and doubleGap 16.
     */
    private val spec = """{"enable":true,"articleLayouts":[],"fragmentLayouts":[],"titleLayouts":[],"bannerLayouts":[],
        "colors":[],"fonts":[],"textStyles":{},"layoutModifiers":{"forceUniformHeight":[]},
        "screenLayouts":[{"conditional":${ref("true")},"content":{}}],
        "conditionalDateFormats":{"short":[
            {"conditional":${ref("isDateOnlyDate")},"dateFormat":{"pattern":"d.M.yyyy","localize":false}},
            {"conditional":${ref("true")},"dateFormat":{"pattern":"d.M.yyyy HH.mm","localize":false}}]},
        "templates":[{"half":{"parameters":["x"],"body":{"expression":${op("/", ref("x"), n(2))}}}}],
        "bindings":[
            {"conditional":${ref("true")},"content":[{"gap":${n(8)}},{"doubleGap":${op("*", ref("gap"), n(2))}}]},
            {"conditional":${ref("false")},"content":[{"gap":${n(99)}}]}]}"""

    private lateinit var context: EvaluationContext
    /**
     * A fixed local morning time; evening adds 12 hours and stays on the same day, nextDay adds 24
     * hours.
     */
    private val day = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 14, 7, 5) }.time
    /**
     * Bound to the name self; its values are reached through dot and at steps.
     */
    private val self = mapOf(
        "article" to mapOf("title" to "Otsikko"),
        "items" to listOf(1.0, 2.0, 3.0),
        "rows" to listOf(mapOf("kind" to "a", "n" to 1.0), mapOf("kind" to "a", "n" to 2.0), mapOf("kind" to "b", "n" to 3.0)),
        "day" to day,
        "evening" to Date(day.time + 12 * 3600 * 1000L),
        "nextDay" to Date(day.time + 24 * 3600 * 1000L),
        "now" to Date(),
    )

    @Before
    fun setUp() {
        // The locale context is configured with Finnish before any names are built.
        LocaleContextHolder.configure(RuntimeEnvironment.getApplication(), Locale("fi", "FI"))
        val layoutSpec = ParseUtils.newGson().fromJson(spec, LayoutSpecification::class.java)
        // All three asset lookups return null, as no test here reads assets.
        val assets = AssetAccess({ null }, { null }, { null })
        val dateFormatters = DateFormatters.makeFromLayoutSpec(layoutSpec)
        // With these factors the unit tests below expect 10 px to give 5.0 and 10 sp to give 15.0.
        val scaler = ValueScaler(2.0, 1.5)
        val log = StylingLog()
        val viewInfo = ViewInfo(ColorMode.LIGHT, 2.0, LayoutRect(0.0, 0.0, 360.0, 640.0))
        // make may return null; the !! fails setUp if no layouter comes out of the spec.
        val layouter = ScreenLayouter.make(assets, dateFormatters, layoutSpec, log, FeedSectionInfo(null), viewInfo, 1.5, TypefaceMetrics())!!
        val names = makeStandardNames(assets, dateFormatters, Fonts.make(layoutSpec), log, layoutSpec, scaler, layouter, TypefaceMetrics(), null)
        // SplitNamespace combines the standard names with a map that holds only self.
        context = DefaultContext(assets, dateFormatters, Fonts.make(layoutSpec), scaler, SplitNamespace(MapNamespace(names), mapOf("self" to self)), TypefaceMetrics())
    }

    /**
     * Parses the JSON tree and evaluates it in the context built by setUp.
     */
    private fun eval(json: String): Any? = evaluate(ParseUtils.newGson().fromJson(json, ExpressionTreeNode::class.java), context)
    /**
     * Returns the thrown exception so tests can compare it by value or check its type.
     */
    private fun error(json: String): Throwable = assertThrows(Exception::class.java) { eval(json) }

    @Test
    fun operatorsFollowTheTypesOfTheirOperandsAndShortCircuit() {
        // Two doubles divide as doubles, 7 / 2 = 3.5, while two ints truncate to 3.
        assertEquals(3.5, eval(op("/", n(7), n(2))))
        assertEquals(3, eval(op("/", call("int", n(7)), call("int", n(2)))))
        // An int and a double compare equal by value.
        assertEquals(true, eval(op("==", call("int", n(2)), n(2))))
        assertEquals(true, eval(op("<=", n(2), n(2))))
        assertEquals(false, eval(op(">", n(1), n(2))))
        assertEquals(true, eval(op("!=", s("a"), s("b"))))
        assertEquals("ab", eval(op("+", s("a"), s("b"))))
        // The right operand names no function, so a result shows it was never evaluated.
        assertEquals(false, eval(op("&&", ref("false"), call("noSuchFunction"))))
        assertEquals(true, eval(op("||", ref("true"), call("noSuchFunction"))))
        // ?? takes the right side when the left evaluates to null.
        assertEquals(1.0, eval(op("??", missing, n(1))))
        // Units are scaled with the factors from setUp: 10 px gives 5.0, 10 sp gives 15.0.
        assertEquals(5.0, eval("""{"atom":{"n_u":{"n":10,"u":"px"}}}"""))
        assertEquals(15.0, eval("""{"atom":{"n_u":{"n":10,"u":"sp"}}}"""))
        // InvalidOperation carries the operator and both operand values.
        assertEquals(EvaluationError.InvalidOperation(ExpressionOperator.ADDITION, "a", 1.0), error(op("+", s("a"), n(1))))
        assertTrue(error(op("&&", n(1), ref("true"))) is EvaluationError.InvalidOperation)
        // A null operand of an arithmetic operator fails as MissingValue, unlike with ??.
        assertTrue(error(op("+", missing, n(1))) is EvaluationError.MissingValue)
    }

    @Test
    fun referencesFollowNamesIndexesAndCallsAndReportWhatIsMissing() {
        assertEquals("Otsikko", eval(ref("self", dot("article"), dot("title"))))
        // at counts from zero: position 1 of [1, 2, 3] is 2.0.
        assertEquals(2.0, eval(ref("self", dot("items"), at(n(1)))))
        assertNull(eval(missing))
        // An optional step on a missing key ends the whole chain with null instead of failing.
        assertNull(eval(ref("self", dot("nothing", optional = true), dot("title"))))
        // The same step without the optional flag fails.
        assertTrue(error(ref("self", dot("nothing"), dot("title"))) is EvaluationError.MissingSpecifierValue)
        // Calling an unknown name fails, although reading it alone gives null.
        assertTrue(error(call("noSuchFunction", n(1))) is EvaluationError.MissingReferenceValue)
        // Index 3 is past the end of three items.
        assertTrue(error(ref("self", dot("items"), at(n(3)))) is EvaluationError.IndexOutOfBounds)
        // Calling a map reports the callable kinds it expected.
        assertEquals("AnyFunc or Macro", (error(ref("self", dot("article"), args())) as EvaluationError.BadType).expected)
        // A dot step on a string fails with BadType.
        assertTrue(error(ref("self", dot("article"), dot("title"), dot("length"))) is EvaluationError.BadType)
    }

    @Test
    fun numberFunctions() {
        // round moves halves away from zero: 2.5 to 3 and -2.5 to -3.
        assertEquals(3.0, eval(call("round", n(2.5))))
        assertEquals(-3.0, eval(call("round", n(-2.5))))
        assertEquals(2.0, eval(call("ceil", n(1.2))))
        assertEquals(1.0, eval(call("floor", n(1.8))))
        assertEquals(1.0, eval(call("min", n(1), n(2))))
        assertEquals(2.0, eval(call("max", n(1), n(2))))
        // int truncates 2.9 to 2.
        assertEquals(2, eval(call("int", n(2.9))))
        assertEquals(3.0, eval(call("double", call("int", n(3)))))
        assertEquals(true, eval(call("isEven", call("int", n(4)))))
        assertEquals(false, eval(call("isOdd", call("int", n(4)))))
        assertEquals("007", eval(call("zeroPad", n(7), n(3))))
        // A null argument makes the function return null rather than fail.
        assertNull(eval(call("round", missing)))
        // ParameterConversionFailure carries the argument position, the value and the expected
        // Kotlin class name.
        assertEquals(RunError.ParameterConversionFailure(0, "x", Double::class.toString()), error(call("round", s("x"))))
        // A number literal is a double, so isEven rejects it unless it passes through int.
        assertEquals(RunError.ParameterConversionFailure(0, 4.0, Int::class.toString()), error(call("isEven", n(4))))
        // BadNumberOfArguments holds the expected count first, then the given one.
        assertEquals(RunError.BadNumberOfArguments(2, 1), error(call("min", n(1))))
    }

    @Test
    fun textFunctions() {
        assertEquals("ABC", eval(call("uppercase", s("abc"))))
        assertEquals("äö", eval(call("lowercase", s("ÄÖ"))))
        // length counts characters, three for ääk, and also counts list elements.
        assertEquals(3, eval(call("length", s("ääk"))))
        assertEquals(3, eval(call("length", ref("self", dot("items")))))
        // textAlignment takes lowercase names only; Center fails below.
        assertEquals(TextAlignment.CENTER, eval(call("textAlignment", s("center"))))
        assertEquals("https://appdata.example/a", eval(call("url", s("https://appdata.example/a"))))
        assertEquals("Lora", eval(call("font", s("Lora"))))
        assertEquals(RunError.ParameterConversionFailure(0, "Center", TextAlignment::class.toString()), error(call("textAlignment", s("Center"))))
        assertEquals(RunError.ParameterConversionFailure(0, 1.0, String::class.toString()), error(call("uppercase", n(1))))
        assertEquals(RunError.ParameterConversionFailure(0, 1.0, Int::class.toString()), error(call("length", n(1))))
    }

    @Test
    fun predicateAndLookupFunctions() {
        // isEmpty is true for an empty string given together with a missing value.
        assertEquals(true, eval(call("isEmpty", s(""), missing)))
        assertEquals(false, eval(call("isEmpty", s("x"))))
        assertEquals(true, eval(call("isNil", missing)))
        // Zero is not nil.
        assertEquals(false, eval(call("isNil", n(0))))
        assertEquals(false, eval(call("not", ref("true"))))
        // getAttr reads a map key given as a string.
        assertEquals("Otsikko", eval(call("getAttr", ref("self", dot("article")), s("title"))))
        assertEquals(RunError.ParameterConversionFailure(0, 1.0, Boolean::class.toString()), error(call("not", n(1))))
        assertTrue(error(call("getAttr", s("x"), s("title"))) is RunError.ParameterConversionFailure)
    }

    @Test
    fun colourFunctions() {
        val red = Color(1.0, 0.0, 0.0, 1.0)
        // Hex colours may have six, three or eight digits; the last pair of eight is alpha, so
        // 0x80 gives 128/255.
        assertEquals(ColorVariants.single(red), eval(call("color", s("ff0000"))))
        assertEquals(ColorVariants.single(red), eval(call("color", s("f00"))))
        assertEquals(ColorVariants.single(red.copy(alpha = 0x80 / 255.0)), eval(call("color", s("ff000080"))))
        // colorLightDark pairs a light-mode and a dark-mode colour.
        assertEquals(ColorVariants(Color(1.0, 1.0, 1.0, 1.0), Color(0.0, 0.0, 0.0, 1.0)), eval(call("colorLightDark", s("fff"), s("000"))))
        // colorWithAlpha returns a plain Color, not ColorVariants.
        assertEquals(red.copy(alpha = 0.5), eval(call("colorWithAlpha", s("ff0000"), n(0.5))))
        assertNull(eval(call("color", missing)))
        // Colour names are not accepted.
        assertEquals(RunError.ParameterConversionFailure(0, "red", Color::class.toString()), error(call("color", s("red"))))
        // Unlike color, colorLightDark fails on a missing argument instead of returning null.
        assertTrue(error(call("colorLightDark", missing, s("fff"))) is RunError.ParameterConversionFailure)
    }

    @Test
    fun dateFunctionsAndTheDateFormatMacro() {
        // areSameDay compares calendar days: 12 hours later is still the same day, 24 hours later
        // is not.
        assertEquals(true, eval(call("areSameDay", ref("self", dot("day")), ref("self", dot("evening")))))
        assertEquals(false, eval(call("areSameDay", ref("self", dot("day")), ref("self", dot("nextDay")))))
        assertEquals(true, eval(call("isToday", ref("self", dot("now")))))
        // The expected text shows that the second short pattern, with hours and minutes, was used.
        assertEquals("14.12.2026 07.05", eval(call("dateFormat", ref("self", dot("day")), s("short"))))
        // An unknown format name yields null, not an error.
        assertNull(eval(call("dateFormat", ref("self", dot("day")), s("noSuchFormat"))))
        // A date given as a string is rejected by the dateFormat macro with its own error type.
        assertTrue(error(call("dateFormat", s("2026-12-14"), s("short"))) is DateFormat.Error.BadArgumentType)
        // The failure index is 1 because the bad value is the second argument.
        assertEquals(RunError.ParameterConversionFailure(1, "x", Date::class.toString()), error(call("areSameDay", ref("self", dot("day")), s("x"))))
    }

    @Test
    fun macrosEvaluateOnlyWhatTheyNeed() {
        // if evaluates only the chosen branch; the other names no function.
        assertEquals(1.0, eval(call("if", ref("true"), n(1), call("noSuchFunction"))))
        // filter binds each item to element and keeps those above 1.
        assertEquals(listOf(2.0, 3.0), eval(call("filter", ref("self", dot("items")), op(">", ref("element"), n(1)))))
        // lastWhere picks the last row of kind a, and the chain then reads its n, 2.0.
        assertEquals(2.0, eval(ref("lastWhere", args(ref("self", dot("rows")), op("==", ref("element", dot("kind")), s("a"))), dot("n"))))
        // optMap binds a non-null value to optValue: 2 times 2 gives 4.0.
        assertEquals(4.0, eval(call("optMap", n(2), op("*", ref("optValue"), n(2)))))
        // On null the body is skipped, so the unknown function is never called.
        assertNull(eval(call("optMap", missing, call("noSuchFunction"))))
        assertEquals(RunError.ParameterConversionFailure(0, 1.0, Boolean::class.toString()), error(call("if", n(1), n(1), n(2))))
        // if needs three arguments: BadNumberOfArguments(3, 2).
        assertEquals(RunError.BadNumberOfArguments(3, 2), error(call("if", ref("true"), n(1))))
        // A filter predicate must return a boolean; a number fails as
        // ReturnValueConversionFailure.
        assertEquals(RunError.ReturnValueConversionFailure(1.0, Boolean::class.toString()), error(call("filter", ref("self", dot("items")), ref("element"))))
    }

    @Test
    fun templatesAndBindingsOfTheSpecAreNamesInExpressions() {
        // The template half divides 10 by 2.
        assertEquals(5.0, eval(call("half", n(10))))
        // Only the binding group whose condition is true applies, so gap is 8, not 99, and
        // doubleGap builds on it.
        assertEquals(8.0, eval(ref("gap")))
        assertEquals(16.0, eval(ref("doubleGap")))
        // A standard name; its value matches the 1.5 given in setUp.
        assertEquals(1.5, eval(ref("textSizeMultiplier")))
    }
}
