/*
 * Checks FeedStylingController's layout of news feeds, which are described by layout
 * specifications built from JSON strings. The helpers compose the specification's expression
 * atoms, references and operations, article styling, and one screen layout. Each test gets a
 * controller from FeedStylingControllerHolder, loads a feed and a specification into it, and takes
 * the first positionedArticles output. The assertions compare frames per row, keyed by
 * publisher_id, which the article helper sets to the title.
 */
package fi.selbenix.maggio.library.n3k

import android.app.Application
import android.graphics.Color
import fi.selbenix.ads.NormalClock
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.editions.internal.util.ParseUtils
import fi.selbenix.maggio.library.MaggioStandaloneAppFeedStylingControllerFactory
import fi.selbenix.maggio.library.news.DateFormatter
import fi.selbenix.maggio.library.news.NewsArticleDateFormatter
import fi.selbenix.maggio.library.news.NewsFeedParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedLayoutTest {
    /**
     * Wraps a number as an expression atom, for example {"atom":{"number":2}}.
     */
    private fun num(n: Number) = """{"atom":{"number":$n}}"""
    /**
     * The first name is the reference's root, and each further name is nested inside the previous
     * one's name array. ref("self","article","title") gives
     * {"atom":{"ref":{"name":"self","specifier":{"name":["article",false,{"name":["title",false]}]}}}}.
     * replaceFirst strips the inner "specifier" key so the inner object becomes an array element.
     * ref("true") has no specifier at all.
     */
    private fun ref(vararg path: String): String {
        val spec = path.drop(1).foldRight("") { name, next -> ""","specifier":{"name":["$name",false${next.replaceFirst(",\"specifier\":", ",")}]}""" }
        return """{"atom":{"ref":{"name":"${path[0]}"$spec}}}"""
    }
    /**
     * A null float leaves out the "float" key entirely. The content is one rectangle whose height
     * is the given expression.
     */
    private fun styling(span: Int, float: String?, height: String) = """{"columnSpan":${num(span)},
        ${float?.let { "\"float\":\"$it\"," } ?: ""}"bindings":[],"squeezeOrder":[],
        "content":{"content":[{"rectangle":{"height":$height}}]}}"""

    /**
     * A binary operation; the operands can be any atom, reference or nested operation.
     */
    private fun op(o: String, a: String, b: String) = """{"operation":{"operator":"$o","operands":[$a,$b]}}"""
    /**
     * True when the article's list_layout_style equals the given string.
     */
    private fun isStyle(style: String) = op("==", ref("self", "article", "list_layout_style"), """{"atom":{"string":"$style"}}""")
    /**
     * publisher_id repeats the title, so rows() can name items by title.
     */
    private fun article(id: String, style: String, title: String) =
        """{"id":"$id","publisher_id":"$title","list_layout_style":"$style","title":"$title"}"""

    // Two 150pt columns with a 10pt gap and 20pt sides fit a 360pt view.
    private fun spec(modifiers: String, ignore: String, layouts: String,
                     styles: String = """"fonts":[],"textStyles":{},"conditionalDateFormats":{},""",
                     screen: String = """"columns":{"width":${num(150)},"separator":${num(10)},"sides":${num(20)}}""") = """{"enable":true,$styles
        "fragmentLayouts":[],"titleLayouts":[],"bannerLayouts":[],"colors":[],"bindings":[],"templates":[],
        "layoutModifiers":{$modifiers"forceUniformHeightInCarousel":false},$ignore
        "screenLayouts":[{"conditional":${ref("true")},"content":{
            "backgroundColor":${ref("self", "section", "backgroundColor")},
            $screen}}],"articleLayouts":[$layouts]}"""

    // "big" articles span both columns, the others take one column each, floating left.
    private val spec = spec(""""forceUniformHeight":[],""", "", """
        {"conditional":${isStyle("big")},"content":${styling(2, null, num(100))}},
        {"conditional":${ref("true")},"content":${styling(1, "l", op("*", ref("self", "root", "columnCount"), num(20)))}}""")

    /**
     * One big article followed by two small ones, in a section with light and dark background
     * colors.
     */
    private val feed = """{"section":{"name":"Etusivu","background_color":{"light":"f2f2f2","dark":"202020"}},"articles":[
        ${article("4cd2541f-05ed-47fe-b7b8-69f0e335bbf7", "big", "a1")},
        ${article("371b8646-9385-4ab6-b693-611d21b2387d", "small", "a2")},
        ${article("5d0f8f9e-1c7a-4c55-9a3e-2b8f1f0c9d11", "small", "a3")}]}"""

    private val viewInfo = ViewInfo(ColorMode.LIGHT, 2.0, LayoutRect(0.0, 0.0, 360.0, 640.0))

    /**
     * The factory is set again on every call, and each test passes its own feed URL to the holder.
     */
    private fun controller(feedUrl: String): FeedStylingController {
        LocaleContextHolder.configure(RuntimeEnvironment.getApplication(), Locale("fi", "FI"))
        val driverFactory = DriverFactory(NewsArticleDateFormatter(DateFormatter(true)), NormalClock(), TypefaceMetrics(), SavedArticles())
        FeedStylingControllerHolder.setFactory(MaggioStandaloneAppFeedStylingControllerFactory(driverFactory))
        return FeedStylingControllerHolder.getFeedStylingController(feedUrl)
    }

    /**
     * The parsed contentHash is passed along; the reload test relies on it to skip an unchanged
     * feed. Asset lookups all return null.
     */
    private fun FeedStylingController.load(specJson: String, feedJson: String, forceLayout: Boolean = false) {
        val feed = NewsFeedParser.parseNewsFeed(feedJson)
        load(feed.items!!, feed.contentHash!!, feed.section, ParseUtils.newGson().fromJson(specJson, LayoutSpecification::class.java),
            AssetAccess({ null }, { null }, { null }), 1.0, viewInfo, forceLayout)
    }

    /**
     * Each row becomes pairs of publisher_id and frame, in the order the row holds them.
     */
    private fun rows(output: LayoutOutput) = output.positionedItems.map { row ->
        row.map { item -> item.article!!.articleItem.articleInfo.article.publisherId to item.positionedItem.frame }
    }

    @Test
    fun laysOutAFeedInRowsAndColumnsFromTheLayoutSpec() {
        val controller = controller("https://appdata.example/feeds/news.json")
        controller.load(spec, feed)
        val output = controller.positionedArticles.timeout(10, TimeUnit.SECONDS).blockingFirst()

        assertEquals(Color.rgb(0xf2, 0xf2, 0xf2), output.backgroundColor!!.light)
        assertEquals(Color.rgb(0x20, 0x20, 0x20), output.backgroundColor!!.dark)
        // a1 spans both columns: x 20, width 150+10+150 = 310, height 100. The small articles get
        // columnCount*20 = 40 in height, at x 20 and 20+150+10 = 180, starting at y 100.
        assertEquals(listOf(
            listOf("a1" to LayoutRect(20.0, 0.0, 310.0, 100.0)),
            listOf("a2" to LayoutRect(20.0, 100.0, 150.0, 40.0), "a3" to LayoutRect(180.0, 100.0, 150.0, 40.0)),
        ), rows(output))
    }

    @Test
    fun ignoresArticlesReordersSmallGroupsIntoTwoColumnsAndEvensOutRowHeights() {
        val controller = controller("https://appdata.example/feeds/groups.json")
        // The height is ten times the title's length: A 10, BB 20, CCC 30, D 10.
        val titleHeight = op("*", """{"atom":{"ref":{"name":"length","specifier":{"call":[[${ref("self", "article", "title")}],false]}}}}""", num(10))
        // small_group_item articles are reflowed into two columns and share a uniform height per
        // row, while articles styled "hidden" are ignored.
        controller.load(spec(
            """"reorderSmallGroupItems":{"rules":[{"condition":${ref("true")},"rule":"flowTwoColumns"}]},
               "forceUniformHeight":[{"listLayoutStyle":"small_group_item","requireCollection":false}],""",
            """"ignoreArticles":${isStyle("hidden")},""",
            """{"conditional":${ref("true")},"content":${styling(1, "l", titleHeight)}}"""), """{"articles":[
            ${article("4cd2541f-05ed-47fe-b7b8-69f0e335bbf7", "small_group_item", "A")},
            ${article("371b8646-9385-4ab6-b693-611d21b2387d", "small_group_item", "BB")},
            ${article("5d0f8f9e-1c7a-4c55-9a3e-2b8f1f0c9d11", "small_group_item", "CCC")},
            ${article("0b6c2f7e-8d4a-4e3b-9f1a-6c2d8e4f0a12", "small_group_item", "D")},
            ${article("9e8d7c6b-5a4f-4e3d-8c2b-1a0f9e8d7c6b", "hidden", "HHHHH")}]}""")

        // A, BB | CCC, D flow as A CCC / BB D; each row takes the height of its tallest title.
        assertEquals(listOf(
            listOf("A" to LayoutRect(20.0, 0.0, 150.0, 30.0), "CCC" to LayoutRect(180.0, 0.0, 150.0, 30.0)),
            listOf("BB" to LayoutRect(20.0, 30.0, 150.0, 20.0), "D" to LayoutRect(180.0, 30.0, 150.0, 20.0)),
        ), rows(controller.positionedArticles.timeout(10, TimeUnit.SECONDS).blockingFirst()))
    }

    @Test
    fun aReloadOfTheSameFeedIsSkippedUnlessForced() {
        val controller = controller("https://appdata.example/feeds/reload.json")
        val outputs = controller.positionedArticles.test()
        val skips = controller.skipLayoutObservable.test()
        // The second load has the same feed and contentHash and emits a skip. The forced third
        // load lays out again, giving two outputs with the same rows.
        controller.load(spec, feed)
        controller.load(spec, feed)
        controller.load(spec, feed, forceLayout = true)

        outputs.awaitCount(2)
        skips.awaitCount(1)
        assertEquals(1, skips.valueCount())
        assertEquals(rows(outputs.values()[0]), rows(outputs.values()[1]))
    }

    @Test
    fun setsArticleTextsInTheirTextStyleAndDateFormat() {
        val controller = controller("https://appdata.example/feeds/texts.json")
        // Each text takes its content from the given source and uses the "title" text style; extra
        // can add a date format.
        val text = { source: String, extra: String -> """{"text":{"source":$source,$extra"textStyle":${ref("title")}}}""" }
        controller.load(spec(""""forceUniformHeight":[],""", "", """{"conditional":${ref("true")},"content":{"columnSpan":${num(2)},
            "bindings":[],"squeezeOrder":[],"content":{"content":[${text(ref("self", "article", "title"), "")},
            ${text(ref("self", "article", "date"), "\"format\":\"short\",")}]}}}""",
            """"fonts":[{"familyName":"Lora","sources":[{"file":"Lora-Regular","style":"normal","weight":400}]}],
            "textStyles":{"title":{"value":{"alignment":"left","family":"Lora","size":${num(18)},"style":"normal","weight":400,
                "color":{"value":{"light":{"r":0.2,"g":0.4,"b":0.6,"a":1},"dark":{"r":1,"g":1,"b":1,"a":1}}}}}},
            "conditionalDateFormats":{"short":[{"conditional":${ref("true")},"dateFormat":{"pattern":"d.M.yyyy","localize":false}}]},"""),
            """{"articles":[{"id":"4cd2541f-05ed-47fe-b7b8-69f0e335bbf7","publisher_id":"a1","list_layout_style":"big",
                "title":"Kirjaston aukioloajat muuttuvat","date":"Mon, 14 Dec 2026 12:00:00 GMT"}]}""")

        val article = controller.positionedArticles.timeout(10, TimeUnit.SECONDS).blockingFirst().positionedItems.single().single()
        val (title, date) = article.positionedItem.children
        // The date is rendered with the pattern d.M.yyyy, without localization.
        assertEquals(listOf("Kirjaston aukioloajat muuttuvat", "14.12.2026"),
            listOf(title, date).map { (it.displayItem as DisplayItem.Text).spannableString.toString() })
        // The light color comes from the style's r, g, b and a values, given as fractions.
        assertEquals(Color.argb(1f, 0.2f, 0.4f, 0.6f), (title.displayItem as DisplayItem.Text).foregroundColor.light)
        // The date is placed below the title.
        assertTrue(title.frame.height > 0 && date.frame.y >= title.frame.maxY)
    }

    @Test
    fun centersTheLayoutOnTheRootWidthOfTheScreenLayout() {
        val controller = controller("https://appdata.example/feeds/wide.json")
        controller.load(spec(""""forceUniformHeight":[],""", "", """{"conditional":${ref("true")},"content":${styling(1, null, num(50))}}""",
            screen = """"rootWidth":300"""), feed)

        // rootWidth 300 in a 360 view centers the content at x (360-300)/2 = 30. With no float,
        // each article takes its own row, 50 high.
        assertEquals(listOf("a1", "a2", "a3").mapIndexed { i, id -> listOf(id to LayoutRect(30.0, 50.0 * i, 300.0, 50.0)) },
            rows(controller.positionedArticles.timeout(10, TimeUnit.SECONDS).blockingFirst()))
    }

    @Test
    fun aFloatedItemWithNoColumnSpanTakesAFullRowOfItsOwn() {
        val controller = controller("https://appdata.example/feeds/spanless.json")
        controller.load(spec(""""forceUniformHeight":[],""", "", """{"conditional":${ref("true")},"content":${styling(0, "l", num(50))}}"""), feed)

        // A column span of 0 with a float fills the full 310-wide row at x 20, one article per
        // row.
        assertEquals(listOf("a1", "a2", "a3").mapIndexed { i, id -> listOf(id to LayoutRect(20.0, 50.0 * i, 310.0, 50.0)) },
            rows(controller.positionedArticles.timeout(10, TimeUnit.SECONDS).blockingFirst()))
    }
}
