/*
 * Turns an app configuration JSON string into values stored on a mutable AppConfig. These cover
 * color groups with dark and light variants, tab-bar text styles, news settings, per-tab news list
 * and article display settings, special tabs, settings flags, the top bar, bottom tab bar,
 * miniplayer and books. parse is the only public entry, and it runs the private parsers in a fixed
 * order because later ones read fields that earlier ones wrote, such as the color configuration,
 * the news configuration and the tab list. Missing keys mostly fall back to Android color
 * resources or hard-coded values, while news list cell styles are built by layering JSON objects
 * with mergeJSONDict over a built-in default before they are read. Any exception stops the
 * remaining steps and is logged, and fields already assigned stay in place.
 */
package fi.selbenix.maggio.library.io

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt
import com.fasterxml.jackson.databind.ObjectMapper
import fi.joroistenlehti.R
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.getColorString
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.extensions.nonEmptyString
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.books.BooksConfig
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.io.model.MiniplayerConfig
import fi.selbenix.maggio.library.model.ArticleCloseMode
import fi.selbenix.maggio.library.model.CmpConfig
import fi.selbenix.maggio.library.model.LineHeightMode
import fi.selbenix.maggio.library.model.SpecialTabConfig
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.TextViewStyleConfiguration
import fi.selbenix.maggio.library.news.FeedConfig
import fi.selbenix.maggio.library.news.NewsConfig
import fi.selbenix.maggio.library.news.OnDemandConfig
import fi.selbenix.maggio.library.news.RemoteArticlesConfig
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListCellStyleConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.maggio.library.ui.config.ButtonConfig
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.SearchConfig
import fi.selbenix.maggio.library.ui.config.ToggleButtonConfig
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration
import fi.selbenix.maggio.library.ui.config.colors.ReaderColorConfiguration
import fi.selbenix.maggio.library.ui.config.colors.TabBarColorConfiguration
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle
import fi.selbenix.maggio.library.ui.view.styles.typefaceFromName
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * This class is responsible for the parsing of the [AppConfig] from json.
 */
class AppConfigParser(
    private val context: Context,
) {
    /**
     * Resolves a color group for key and falls back to defaultColor in two cases: when json is
     * null, and when the two-argument overload yields null (key absent, a string that
     * nonEmptyString rejects, or an object lacking dark or light). Because colorJson is non-null
     * inside let, the inner call binds to the overload returning ColorGroup?, not to this one, so
     * there is no recursion. Example: {"tint":{"dark":"000000"}} with key "tint" returns
     * defaultColor.
     */
    private fun colorGroupParser(
        key: String,
        json: JSONObject?,
        defaultColor: ColorGroup,
    ): ColorGroup = json?.let { colorJson ->
        colorGroupParser(key, colorJson)
    } ?: defaultColor

    /**
     * Reads key with JSONObject.getString, which throws JSONException when the key is absent, and
     * hands the text to the imported getColorString(String). Every caller passes the result to
     * Color.parseColor or toColorInt, which throw IllegalArgumentException on text they cannot
     * parse, so a bad value aborts parse through its catch.
     */
    private fun getColorString(key: String, json: JSONObject): String =
        getColorString(json.getString(key))

    /**
     * Uses fallback when key is absent. When key is present but resolves to no complete group, the
     * three-argument colorGroupParser also returns fallback, so both cases end the same way. A
     * present but unparsable color string still throws.
     */
    private fun getColorWithFallBack(key: String, json: JSONObject, fallback: ColorGroup) =
        if (json.has(key)) colorGroupParser(key, json, fallback)
        else fallback

    /**
     * Int overload used with resource colors and the literal 0. The int is wrapped with the
     * one-argument ColorGroup constructor in both branches, so callers in parseColorsConfiguration
     * always get a non-null group.
     */
    private fun getColorWithFallBack(key: String, json: JSONObject, fallback: Int) =
        if (json.has(key)) colorGroupParser(key, json, ColorGroup(fallback))
        else ColorGroup(fallback)

    /**
     * Null-safe lookup: a null json or an absent key gives null, but a present value that is not
     * an array still throws JSONException from getJSONArray.
     */
    private fun getJSONArray(key: String, json: JSONObject?) =
        json?.let { if (it.has(key)) it.getJSONArray(key) else null }

    /**
     * Same contract as getJSONArray: null json or a missing key gives null, and a present
     * non-object value throws.
     */
    private fun getJSONObject(key: String, json: JSONObject?) =
        json?.let { if (it.has(key)) it.getJSONObject(key) else null }

    /**
     * Returns null only when key is absent. A present value goes through getColorString and
     * Color.parseColor and throws if it cannot be parsed, so an invalid "dark" or "light" entry
     * fails the whole parse rather than being skipped.
     */
    private fun getOptColor(key: String, json: JSONObject): Int? =
        if (json.has(key)) Color.parseColor(getColorString(key, json)) else null

    /**
     * Exact, case-sensitive match against the three reserved tab names. parseTabConfigs uses it
     * both to skip news parsing for these tabs and to split them off into
     * SpecialTabsConfiguration.
     */
    private fun isSpecialTab(tabName: String) =
        arrayListOf("_bookmarks_", "_downloads_", "_settings_").contains(tabName)

    /**
     * Makes a union of 2 JSONs and returns it as a new object. Values in [source] take precedence over the
     * values in [fallback]; nested objects that exist in both are merged recursively.
     *
     * @param source the configuration whose values have higher priority
     * @param fallback the configuration used for the values missing from [source]
     */
    private fun mergeJSONDict(source: JSONObject?, fallback: JSONObject?): JSONObject? {
        // When only one side is present, that input object itself is returned, not a copy, so a
        // caller that mutates the result also mutates the input. Only the case where both are
        // present builds a new JSONObject.
        if (source == null && fallback == null) return null
        if (source == null) return fallback
        if (fallback == null) return source

        // Union of the keys of both objects; because it is a set, a key present in both is visited
        // once.
        val keySet = source.keys().asSequence().toMutableSet().apply {
            fallback.keys().forEach(this::add)
        }

        return JSONObject().apply {
            keySet.forEach { key ->
                val vSource = if (source.has(key)) source.get(key) else null
                val vFallback = if (fallback.has(key)) fallback.get(key) else null
                when {
                    vSource != null -> {
                        val value = when {
                            (vSource::class == JSONObject::class) && vFallback is JSONObject -> {
                                mergeJSONDict(vSource as JSONObject, vFallback as JSONObject)
                            }
                            else -> vSource
                        }

                        put(key, value)
                    }
                    else -> {
                        // Reached only for keys that exist in fallback alone; since every key came
                        // from the union, vFallback is non-null here.
                        val value = vFallback
                        put(key, value)
                    }
                }
            }
        }
    }

    /**
     * Built-in list display defaults, parsed afresh on every parseNewsListConfig call and used as
     * the lowest layer. Its "common" entry supplies every field that parseCellStyle reads with
     * getString or getDouble. Its top level supplies list_layout_type and show_section_titles, so
     * a configuration that omits them still parses. Per-type entries only override sizes and some
     * colors: "regular" title_font_size 22 replaces common's 18, while "smallGroupItemCompact"
     * keeps title size 18 and sets list_item_title_font_size to 16. Cell types not listed here,
     * such as fullWidthTextCompact, take common unchanged.
     */
    private val defaultNewsListDisplayConfig = "{\n" +
            "               \"display_config\": {\n" +
            "                  \"list_layout_type\": \"single_column\",\n" +
            "                  \"show_section_titles\": false,\n" +
            "                  \"cell_styles\": {\n" +
            "                     \"common\": {\n" +
            "                        \"background_color\": \"ffffff\",\n" +
            "                        \"section_divider_background_color\": \"007aff\",\n" +
            "                        \"title_font_size\": 18,\n" +
            "                        \"title_color\": \"000000\",\n" +
            "                        \"title_font_name\": \"default-bold\",\n" +
            "                        \"date_color\": \"999999\",\n" +
            "                        \"date_font_name\": \"default\",\n" +
            "                        \"date_font_size\": 11,\n" +
            "                        \"summary_color\": \"333333\",\n" +
            "                        \"summary_font_name\": \"default\",\n" +
            "                        \"summary_font_size\": 15,\n" +
            "                        \"kicker_color\": \"007aff\",\n" +
            "                        \"kicker_font_name\": \"default-bold\",\n" +
            "                        \"kicker_font_size\": 12,\n" +
            "                        \"feed_title_font_name\": \"default-bold\",\n" +
            "                        \"feed_title_color\": \"7f7f7f\",\n" +
            "                        \"feed_title_font_size\": 12,\n" +
            "                        \"byline_color\": \"000000\",\n" +
            "                        \"byline_font_name\": \"default-bold\",\n" +
            "                        \"byline_font_size\": 12,\n" +
            "                        \"list_group_title_font_name\": \"default-bold\",\n" +
            "                        \"list_group_title_color\": \"007aff\",\n" +
            "                        \"list_group_title_font_size\": 18,\n" +
            "                        \"list_item_title_font_name\": \"default-bold\",\n" +
            "                        \"list_item_title_color\": \"000000\",\n" +
            "                        \"list_item_title_font_size\": 15,\n" +
            "                        \"list_item_date_font_name\": \"default-monospaced-digits\",\n" +
            "                        \"list_item_date_color\": \"999999\",\n" +
            "                        \"list_item_date_font_size\": 14,\n" +
            "                        \"section_divider_title_font_name\": \"default-bold\",\n" +
            "                        \"section_divider_title_color\": \"000000\",\n" +
            "                        \"section_divider_title_font_size\": 16,\n" +
            "                        \"feature_background_color\": \"e0e0e0\",\n" +
            "                        \"status_label_font_name\": \"default\",\n" +
            "                        \"status_label_font_size\": 14,\n" +
            "                        \"status_label_color\": \"cf193c\",\n" +
            "                        \"status_label_background_color\": \"00000000\"\n" +
            "                     },\n" +
            "                     \"compact\": {\n" +
            "                        \"title_font_size\": 16,\n" +
            "                        \"date_font_size\": 11,\n" +
            "                        \"summary_font_size\": 13,\n" +
            "                        \"kicker_font_size\": 12,\n" +
            "                        \"byline_font_size\": 12,\n" +
            "                        \"status_label_font_size\": 14,\n" +
            "                        \"status_label_overlay_font_size\": 13,\n" +
            "                        \"list_group_title_font_size\": 10,\n" +
            "                        \"feed_title_font_size\": 12,\n" +
            "                        \"list_item_title_font_size\": 12,\n" +
            "                        \"list_item_date_font_size\": 12,\n" +
            "                        \"section_divider_title_font_size\": 16\n" +
            "                     },\n" +
            "                     \"regular\": {\n" +
            "                        \"title_font_size\": 22,\n" +
            "                        \"date_font_size\": 11,\n" +
            "                        \"summary_font_size\": 15,\n" +
            "                        \"kicker_font_size\": 12,\n" +
            "                        \"byline_font_size\": 12,\n" +
            "                        \"status_label_font_size\": 14,\n" +
            "                        \"status_label_overlay_font_size\": 13,\n" +
            "                        \"list_group_title_font_size\": 10,\n" +
            "                        \"feed_title_font_size\": 12,\n" +
            "                        \"list_item_title_font_size\": 12,\n" +
            "                        \"list_item_date_font_size\": 12,\n" +
            "                        \"section_divider_title_font_size\": 16\n" +
            "                     },\n" +
            "                     \"bigSuperwideImage\": {\n" +
            "                        \"kicker_font_size\": 12,\n" +
            "                        \"title_font_size\": 32,\n" +
            "                        \"summary_font_size\": 18,\n" +
            "                        \"date_font_size\": 12,\n" +
            "                        \"background_color\": \"f6f6f6\"\n" +
            "                     },\n" +
            "                     \"bigSuperwideNoImage\": {\n" +
            "                        \"kicker_font_size\": 12,\n" +
            "                        \"title_font_size\": 32,\n" +
            "                        \"summary_font_size\": 18,\n" +
            "                        \"date_font_size\": 12,\n" +
            "                        \"background_color\": \"f6f6f6\"\n" +
            "                     },\n" +
            "                     \"bigRegularImage\": {\n" +
            "                        \"kicker_font_size\": 12,\n" +
            "                        \"title_font_size\": 34,\n" +
            "                        \"summary_font_size\": 20,\n" +
            "                        \"date_font_size\": 13\n" +
            "                     },\n" +
            "                     \"bigRegularNoImage\": {\n" +
            "                        \"kicker_font_size\": 12,\n" +
            "                        \"title_font_size\": 34,\n" +
            "                        \"summary_font_size\": 20,\n" +
            "                        \"date_font_size\": 13\n" +
            "                     },\n" +
            "                     \"bigCompactImage\": {\n" +
            "                        \"kicker_font_size\": 12,\n" +
            "                        \"title_font_size\": 30,\n" +
            "                        \"summary_font_size\": 19,\n" +
            "                        \"date_font_size\": 13\n" +
            "                     },\n" +
            "                     \"bigCompactNoImage\": {\n" +
            "                        \"kicker_font_size\": 12,\n" +
            "                        \"title_font_size\": 30,\n" +
            "                        \"summary_font_size\": 19,\n" +
            "                        \"date_font_size\": 13\n" +
            "                     },\n" +
            "                     \"smallCompact\": {\n" +
            "                        \"kicker_font_size\": 13,\n" +
            "                        \"title_font_size\": 20,\n" +
            "                        \"summary_font_size\": 16,\n" +
            "                        \"date_font_size\": 13,\n" +
            "                        \"status_label_font_size\": 13,\n" +
            "                        \"status_label_color\": \"ffffff\",\n" +
            "                        \"status_label_background_color\": \"cf193ce6\"\n" +
            "                     },\n" +
            "                     \"smallCompactNoImage\": {\n" +
            "                        \"kicker_font_size\": 13,\n" +
            "                        \"title_font_size\": 20,\n" +
            "                        \"summary_font_size\": 16,\n" +
            "                        \"date_font_size\": 13,\n" +
            "                        \"status_label_font_size\": 13,\n" +
            "                        \"status_label_color\": \"cf193c\",\n" +
            "                        \"status_label_background_color\": \"00000000\"\n" +
            "                     },\n" +
            "                     \"smallRegular\": {\n" +
            "                        \"kicker_font_size\": 13,\n" +
            "                        \"title_font_size\": 21,\n" +
            "                        \"summary_font_size\": 16,\n" +
            "                        \"date_font_size\": 13,\n" +
            "                        \"status_label_font_size\": 13,\n" +
            "                        \"status_label_color\": \"ffffff\",\n" +
            "                        \"status_label_background_color\": \"cf193ce6\"\n" +
            "                     },\n" +
            "                     \"smallSuperwide\": {\n" +
            "                        \"kicker_font_size\": 13,\n" +
            "                        \"title_font_size\": 22,\n" +
            "                        \"summary_font_size\": 16,\n" +
            "                        \"date_font_size\": 13,\n" +
            "                        \"status_label_font_size\": 13,\n" +
            "                        \"status_label_color\": \"ffffff\",\n" +
            "                        \"status_label_background_color\": \"cf193ce6\"\n" +
            "                     },\n" +
            "                     \"smallGroupItemCompact\": {\n" +
            "                        \"list_item_title_font_size\": 16\n" +
            "                     },\n" +
            "                     \"smallGroupItemRegular\": {\n" +
            "                        \"list_item_title_font_size\": 16\n" +
            "                     },\n" +
            "                     \"smallGroupItemSuperwide\": {\n" +
            "                        \"list_item_title_font_size\": 16\n" +
            "                     },\n" +
            "                     \"featuredCompact\": {\n" +
            "                        \"kicker_font_size\": 12,\n" +
            "                        \"title_font_size\": 27,\n" +
            "                        \"byline_font_size\": 12,\n" +
            "                        \"date_font_size\": 12,\n" +
            "                        \"title_color\": \"ffffff\",\n" +
            "                        \"byline_color\": \"ffffffe5\",\n" +
            "                        \"date_color\": \"ffffffb2\",\n" +
            "                        \"feature_background_color\": \"000000\",\n" +
            "                        \"status_label_color\": \"ffffff\",\n" +
            "                        \"status_label_background_color\": \"cf193ce6\"\n" +
            "                     },\n" +
            "                     \"featuredRegular\": {\n" +
            "                        \"kicker_font_size\": 12,\n" +
            "                        \"title_font_size\": 32,\n" +
            "                        \"byline_font_size\": 14,\n" +
            "                        \"date_font_size\": 14,\n" +
            "                        \"title_color\": \"ffffff\",\n" +
            "                        \"byline_color\": \"ffffffe5\",\n" +
            "                        \"date_color\": \"c3c3c3\",\n" +
            "                        \"feature_background_color\": \"000000\",\n" +
            "                        \"status_label_color\": \"ffffff\",\n" +
            "                        \"status_label_background_color\": \"cf193ce6\"\n" +
            "                     },\n" +
            "                     \"featuredSuperwide\": {\n" +
            "                        \"kicker_font_size\": 12,\n" +
            "                        \"title_font_size\": 32,\n" +
            "                        \"byline_font_size\": 14,\n" +
            "                        \"date_font_size\": 14,\n" +
            "                        \"title_color\": \"ffffff\",\n" +
            "                        \"byline_color\": \"ffffffe5\",\n" +
            "                        \"date_color\": \"c3c3c3\",\n" +
            "                        \"feature_background_color\": \"000000\",\n" +
            "                        \"status_label_color\": \"ffffff\",\n" +
            "                        \"status_label_background_color\": \"cf193ce6\"\n" +
            "                     }\n" +
            "                  }\n" +
            "               }\n" +
            "            }\n" +
            "}"

    // region Response Mapper
    /**
     * The app configuration JSON is parsed
     */
    fun parse(json: String, appConfig: AppConfig) {
        // Steps run in dependency order. Colors come before UI configuration because the tab-bar
        // title styles copy colorsConfiguration, and news comes before tabs because tab
        // entitlements read appConfig.newsConfig. All steps share one try, so the first exception
        // skips every later step while fields already assigned stay on appConfig. A malformed
        // string fails at the JSONObject constructor and assigns nothing.
        try {
            val input = JSONObject(json)
            parseColorsConfiguration(appConfig, input)
            parseUIConfiguration(appConfig, input)

            // Extract sub JSON's from the input
            val newsInput = getJSONObject("news", input)
            // Without a tabs_configuration array the method returns here, after colors and UI
            // configuration are set. News, tabs, settings, top bar, bottom tab bar, miniplayer and
            // books are then all left as they were. The array is read by position in
            // parseTabConfigs, in step with appConfig.tabConfigurations.
            val tabsConfiguration = getJSONArray("tabs_configuration", input) ?: return

            // Parse Elements
            parseNewsConfig(appConfig, newsInput)
            // Must follow parseNewsConfig, because it reads appConfig.newsConfig for default
            // entitlements. It also replaces appConfig.tabConfigurations with only the non-special
            // tabs.
            parseTabConfigs(appConfig, newsInput, tabsConfiguration)
            // Runs after tab parsing, so appConfig.hasDedicatedNewsTabs is evaluated once the tab
            // array has already been filtered.
            parseSettings(appConfig, input)
            // The top bar part consults appConfig.getNavigationMode only to decide whether to log
            // a warning.
            parseUiSettings(appConfig, input)
            parseBooksConfig(appConfig, input)
        } catch (e: Exception) {
            // The exception is logged and swallowed; callers get no signal of failure apart from
            // fields that stayed unset.
            Log.error(e)
        }
    }

    /**
     * Every color here is a ColorGroup. A string value gives the same color for dark and light,
     * while an object needs both "dark" and "light". An absent or incomplete entry falls back to
     * an Android color resource resolved through context, or to the int 0. Only a present but
     * unparsable color string throws, which aborts parse.
     */
    private fun parseColorsConfiguration(appConfig: AppConfig, json: JSONObject) {
        val colorsConfiguration = AppColorConfiguration(
            newsTitleColor = getColorWithFallBack(
                key = "news_title_color",
                json = json,
                fallback = ContextCompat.getColor(context, R.color.m_latest_issues_news_title_color)
            ),
            libraryTintColor = getColorWithFallBack(
                key = "library_tint_color",
                json = json,
                fallback = ContextCompat.getColor(context, R.color.m_default_color_accent)
            ),
            newsBackgroundColor = getColorWithFallBack(
                key = "news_background_color",
                json = json,
                fallback = 0
            ),
            thumbnailTitleColor = getColorWithFallBack(
                key = "thumbnail_title_color",
                json = json,
                fallback = ContextCompat.getColor(context, R.color.m_main_latest_issues_issue_title_color)
            ),
            libraryBackgroundColor = getColorWithFallBack(
                key = "library_background_color",
                json = json,
                fallback = ContextCompat.getColor(context, R.color.m_window_bg_color)
            ),
            productBackgroundColor = getColorWithFallBack(
                key = "product_background_color",
                json = json,
                fallback = 0
            ),
            primaryButtonTextColor = getColorWithFallBack(
                key = "primary_button_text_color",
                json = json,
                fallback = ContextCompat.getColor(context, R.color.m_button_text)
            ),
            primaryButtonTintColor = getColorWithFallBack(
                key = "primary_button_tint_color",
                json = json,
                fallback = ContextCompat.getColor(context, R.color.m_button_background)
            ),
            purchaseButtonTextColor = getColorWithFallBack(
                key = "purchase_button_text_color",
                json = json,
                fallback = ContextCompat.getColor(context, R.color.m_special_button_text)
            ),
            purchaseButtonTintColor = getColorWithFallBack(
                key = "purchase_button_tint_color",
                json = json,
                fallback = ContextCompat.getColor(context, R.color.m_special_button_background)
            ),
            mainIssuesBackgroundColor = getColorWithFallBack(
                key = "main_issues_background_color",
                json = json,
                fallback = ContextCompat.getColor(context, R.color.m_main_latest_issues_gradient_background_2)
            ),
            secondaryIssuesTitleColor = getColorWithFallBack(
                key = "secondary_issues_title_color",
                json = json,
                fallback = ContextCompat.getColor(context, R.color.m_secondary_latest_issues_title_color)
            ),
            issueDetailBackgroundColor = getColorWithFallBack(
                key = "issue_detail_background_color",
                json = json,
                fallback = 0
            ),
            primaryButtonBackgroundColor = getColorWithFallBack(
                key = "primary_button_background_color",
                json = json,
                fallback = 0
            ),
            purchaseButtonBackgroundColor = getColorWithFallBack(
                key = "purchase_button_background_color",
                json = json,
                fallback = 0
            ),
            secondaryIssuesBackgroundColor = getColorWithFallBack(
                key = "secondary_issues_background_color",
                json = json,
                fallback = 0
            ),
            primaryButtonDisabledTextColor = getColorWithFallBack(
                key = "primary_button_disabled_text_color",
                json = json,
                fallback = ContextCompat.getColor(context, R.color.m_button_text)
            ),
            purchaseButtonDisabledTextColor = getColorWithFallBack(
                key = "purchase_button_disabled_text_color",
                json = json,
                fallback = ContextCompat.getColor(context, R.color.m_special_button_text)
            ),
            librarySegmentedControlTintColor = getColorWithFallBack(
                key = "library_segmented_control_tint_color",
                json = json,
                fallback = ContextCompat.getColor(context, R.color.m_default_color_accent)
            ),
            primaryButtonHighlightedTextColor = getColorWithFallBack(
                key = "primary_button_highlighted_text_color",
                json = json,
                fallback = ContextCompat.getColor(context, R.color.m_button_text)
            ),
            purchaseButtonHighlightedTextColor = getColorWithFallBack(
                key = "purchase_button_highlighted_text_color",
                json = json,
                fallback = ContextCompat.getColor(context, R.color.m_special_button_text)
            ),
            mainIssuesBackgroundGradientColorsArray = run {
                // Gradient colors are collected as a plain IntArray of single colors, not as
                // dark/light color groups.
                val array = mutableListOf<Int>()
                // When the key is present, each entry gets a "#" prepended directly here, without
                // getColorString, so entries must not carry their own "#". For example,
                // ["ff0000","0000ff"] gives two ints and [] gives an empty array. A non-array
                // value throws from getJSONArray.
                if (json.has("main_issues_background_gradient_colors")) {
                    getJSONArray("main_issues_background_gradient_colors", json)?.let { innerArray ->
                        for (i in 0 until innerArray.length()) {
                            array.add("#${innerArray.getString(i)}".toColorInt())
                        }
                    }
                } else {
                    // When the key is absent, the result is a single-element array holding 0, so
                    // it is empty only when the configuration supplies an empty array.
                    array.add(0)
                }
                array.toIntArray()
            },
            tabBarColorConfiguration = TabBarColorConfiguration(
                tabBarBackgroundColor = colorGroupParser(
                    "tab_bar_background_color",
                    json,
                    ColorGroup(ContextCompat.getColor(context, R.color.m_tab_bar_background))
                ),
                tabBarTintColor = getColorWithFallBack(
                    key = "tab_bar_tint_color",
                    json = json,
                    fallback = ContextCompat.getColor(context, R.color.m_tab_bar_title)
                ),
                tabBarSelectionViewColor = getColorWithFallBack(
                    key = "tab_bar_selection_view_color",
                    json = json,
                    fallback = ContextCompat.getColor(context, R.color.m_tab_bar_indicator)
                ),
                tabBarSelectedItemTitleColor = getColorWithFallBack(
                    key = "tab_bar_selected_item_title_color",
                    json = json,
                    fallback = ContextCompat.getColor(context, R.color.m_tab_bar_title)
                ),
                tabBarSelectedItemTintColor = getColorWithFallBack(
                    key = "tab_bar_selected_item_tint_color",
                    json = json,
                    fallback = ContextCompat.getColor(context, R.color.m_tab_bar_indicator)
                ),
                tabBarUnselectedItemTintColor = getColorWithFallBack(
                    key = "tab_bar_unselected_item_tint_color",
                    json = json,
                    fallback = ContextCompat.getColor(context, R.color.m_tab_bar_title_unselected)
                ),
                tabBarUnselectedItemTitleColor = getColorWithFallBack(
                    key = "tab_bar_unselected_item_title_color",
                    json = json,
                    fallback = ContextCompat.getColor(context, R.color.m_tab_bar_title_unselected)
                ),
                tabBarSelectionViewBackgroundColor = getColorWithFallBack(
                    key = "tab_bar_selection_view_background_color",
                    json = json,
                    fallback = 0
                ),
            ),
            readerColorConfiguration = parseReaderColorsConfiguration(json),
        )
        // Assigned only after every color has resolved; parseUIConfiguration reads this field
        // next.
        appConfig.colorsConfiguration = colorsConfiguration
    }

    /**
     * Both checks are needed: the tint is read only when a maggio_reader object exists and holds
     * active_spread_tint_color, and otherwise the resource color is used. Even when the key is
     * present, an incomplete group falls back to the same resource color through
     * getColorWithFallBack. A maggio_reader value that is not an object throws from getJSONObject.
     */
    private fun parseReaderColorsConfiguration(json: JSONObject): ReaderColorConfiguration {
        val defaultColor = ColorGroup(ContextCompat.getColor(context, R.color.m_spread_selection_frame_color))
        val activeSpreadTintColor = if (
            json.has("maggio_reader") &&
            json.getJSONObject("maggio_reader").has("active_spread_tint_color")
        ) {
            getColorWithFallBack(
                "active_spread_tint_color",
                json.getJSONObject("maggio_reader"),
                ContextCompat.getColor(context, R.color.m_spread_selection_frame_color)
            )
        } else {
            defaultColor
        }
        return ReaderColorConfiguration(activeSpreadTintColor)
    }

    /**
     * Indicator height defaults to 2 and both paddings to 20 when the keys are missing or not
     * numeric (optInt), and title font sizes default to 18.0 through optDouble. Title colors are
     * copied from appConfig.colorsConfiguration at this moment, so this must run after
     * parseColorsConfiguration; if that field is null, ColorGroup(0) is used.
     */
    private fun parseUIConfiguration(appConfig: AppConfig, json: JSONObject) {
        val uiConfig = AppUiConfiguration(
            tabBarSelectedIndicatorHeightDP = json.optInt("tab_bar_selection_view_height", 2),
            tabBarViewTopPaddingDP = json.optInt("tab_bar_view_top_padding", 20),
            tabBarViewBottomPaddingDP = json.optInt("tab_bar_view_bottom_padding", 20),
            tabBarSelectedItemTitleStyle = run {
                // The typeface is not built now: typefaceFactory captures json and resolves the
                // font name or weight only when invoked. optString returns an empty string for a
                // missing key before ifNotNullOrBlank is applied.
                TextViewStyle(
                    typefaceFactory = {
                        typefaceWith(
                            json.optString("tab_bar_selected_item_title_font_name").ifNotNullOrBlank(),
                            json.optString("tab_bar_selected_item_title_font_weight").ifNotNullOrBlank()
                        )
                    },
                    textSizeSP = json.optDouble("tab_bar_selected_item_title_font_size", 18.0).toFloat(),
                    lineHeightMode = LineHeightMode.DEFAULT,
                    color = appConfig.colorsConfiguration?.tabBarColorConfiguration?.tabBarSelectedItemTitleColor ?: ColorGroup(
                        0
                    ),
                    uppercase = false,
                )
            },
            tabBarUnselectedItemTitleStyle = run {
                TextViewStyle(
                    typefaceFactory = {
                        typefaceWith(
                            json.optString("tab_bar_unselected_item_title_font_name").ifNotNullOrBlank(),
                            json.optString("tab_bar_unselected_item_title_font_weight").ifNotNullOrBlank()
                        )
                    },
                    textSizeSP = json.optDouble("tab_bar_unselected_item_title_font_size", 18.0).toFloat(),
                    lineHeightMode = LineHeightMode.DEFAULT,
                    color = appConfig.colorsConfiguration?.tabBarColorConfiguration?.tabBarUnselectedItemTitleColor ?: ColorGroup(
                        0
                    ),
                    uppercase = false,
                )
            }
        )
        appConfig.appUiConfiguration = uiConfig
    }

    /**
     * A font name always wins and goes to typefaceFromName; the weight is consulted only when the
     * name is null. Example: name null with weight "light" gives
     * Typeface.create("sans-serif-light", NORMAL). A null weight or an unlisted value such as
     * "medium" gives the sans-serif-regular family.
     */
    private fun typefaceWith(fontName: String?, fontWeight: String?): Typeface =
        if (fontName != null) {
            typefaceFromName(fontName)
        } else {
            when (fontWeight) {
                "regular" -> Typeface.create("sans-serif-regular", Typeface.NORMAL)
                "bold" -> Typeface.create("sans-serif-bold", Typeface.NORMAL)
                "thin" -> Typeface.create("sans-serif-thin", Typeface.NORMAL)
                "light" -> Typeface.create("sans-serif-light", Typeface.NORMAL)
                else -> Typeface.create("sans-serif-regular", Typeface.NORMAL)
            }
        }

    /**
     * Returns null rather than a default, so callers decide the fallback. A non-object value is
     * read as one color string used for both dark and light; for example, "tint":"ff0000" gives
     * ColorGroup(c, c). An object value must contain both dark and light, otherwise the result is
     * null.
     */
    private fun colorGroupParser(key: String, json: JSONObject): ColorGroup? {
        // optJSONObject is null both when key is absent and when the value is not an object. The
        // return inside run leaves the whole function, yielding null when nonEmptyString gives
        // null.
        val innerJSON = json.optJSONObject(key) ?: run {
            return json.nonEmptyString(key)?.let { colorString: String ->
                val color = Color.parseColor(getColorString(colorString))
                ColorGroup(color, color)
            }
        }
        // dark is checked before light. If either is absent the group is discarded even when the
        // other is valid; for example, {"light":"ffffff"} yields null.
        val darkColor = getOptColor("dark", innerJSON) ?: return null
        val lightColor = getOptColor("light", innerJSON) ?: return null
        return ColorGroup(
            dark = darkColor,
            light = lightColor,
        )
    }

    /**
     * Parses the books configuration
     */
    private fun parseBooksConfig(appConfig: AppConfig, json: JSONObject) {
        // An absent books key leaves appConfig.booksConfig untouched, and a books value that is
        // not an object throws from getJSONObject.
        if (!json.has("books")) return
        json.getJSONObject("books").run {
            // Without an app_identifier that nonEmptyString accepts, booksConfig is not assigned.
            // This return exits parseBooksConfig, not only run.
            val appIdentifier = nonEmptyString("app_identifier") ?: return
            val booksConfig = BooksConfig(appIdentifier = appIdentifier)
            appConfig.booksConfig = booksConfig
        }
    }

    /** Parses the top bar, bottom tab bar and miniplayer configurations */
    private fun parseUiSettings(appConfig: AppConfig, json: JSONObject) {
        // The three parsers write separate fields of appConfig, and each reads its own top-level
        // key.
        parseTopBarConfiguration(appConfig, json)
        parseBottomTabBarConfiguration(appConfig, json)
        parseMiniplayerConfiguration(appConfig, json)
    }

    /** Parses the miniplayer colors */
    private fun parseMiniplayerConfiguration(appConfig: AppConfig, json: JSONObject) {
        // A missing miniplayer object leaves miniplayerConfig untouched. When it is present, each
        // of the four colors is passed as nullable with no default, so an absent or incomplete
        // entry becomes null in MiniplayerConfig.
        val miniplayerJSON = json.optJSONObject("miniplayer") ?: return
        appConfig.miniplayerConfig = MiniplayerConfig(
            colorGroupParser("background_color", miniplayerJSON),
            colorGroupParser("tint_color", miniplayerJSON),
            colorGroupParser("progress_color", miniplayerJSON),
            colorGroupParser("progress_bar_color", miniplayerJSON),
        )
    }

    /** Parses the bottom tab bar configuration */
    private fun parseBottomTabBarConfiguration(
        appConfig: AppConfig,
        json: JSONObject
    ) {
        // Without the key, BottomTabBarConfiguration.defaultConfig() is assigned, so this field is
        // always written once this step is reached, unlike the top bar.
        if (!json.has("bottom_tab_bar_configuration")) {
            appConfig.bottomTabBarConfiguration = BottomTabBarConfiguration.defaultConfig()
            return
        }
        val bottomTabBarJSON = json.getJSONObject("bottom_tab_bar_configuration")
        val bottomTabBarConfig = BottomTabBarConfiguration(
            backgroundColor = colorGroupParser(
                key = "background_color",
                json = bottomTabBarJSON
            ),
            activeColor = colorGroupParser(
                key = "active_icon_color",
                json = bottomTabBarJSON
            ),
            inactiveColor = colorGroupParser(
                key = "inactive_icon_color",
                json = bottomTabBarJSON
            ),
            fontName = bottomTabBarJSON.optString("font_name").ifNotNullOrBlank(),
            fontSize = if (bottomTabBarJSON.has("font_size")) {
                // fontSize is null only when font_size is absent; a present value that cannot be
                // read as a number throws and aborts parse. The color fields, including the
                // separator, stay null when missing or incomplete.
                bottomTabBarJSON.getDouble("font_size").toFloat()
            } else null,
            separatorBarColor = colorGroupParser(
                key = "separator_color",
                json = bottomTabBarJSON
            ),
            hideTitles = bottomTabBarJSON.optBoolean("hide_titles", false),
        )
        appConfig.bottomTabBarConfiguration = bottomTabBarConfig
    }

    /** Parses the settings related properties */
    private fun parseSettings(appConfig: AppConfig, json: JSONObject) {
        // An explicit boolean wins; otherwise the flag follows appConfig.hasDedicatedNewsTabs().
        appConfig.shouldShowNewsDownloadSettings = if (json.has("show_news_download_settings")) {
            json.getBoolean("show_news_download_settings")
        } else {
            appConfig.hasDedicatedNewsTabs()
        }
        // Built from appConfig.externalCmpConfigJson as it stands when this step runs; nothing in
        // this parser writes that field.
        appConfig.externalCmpConfig = CmpConfig.fromConfig(appConfig.externalCmpConfigJson)
    }

    /** Parses the top bar configuration */
    private fun parseTopBarConfiguration(
        appConfig: AppConfig,
        json: JSONObject
    ) {
        // With no top_bar, topBarConfig is left untouched and Provider.useSingleArticleReader is
        // not updated. The warning only flags a with_buttons navigation mode that has no top bar
        // to show.
        if (!json.has("top_bar")) {
            if (appConfig.getNavigationMode() == NavigationMode.WITH_BUTTONS) {
                Log.warn("Navigation mode specified as with_buttons, but no top_bar config found")
            }
            return
        }
        val topBarJSON = json.getJSONObject("top_bar")
        // The ?: return operators inside the argument list leave the whole method. If search,
        // settings, notifications, share or bookmark is missing or incomplete, topBarConfig is not
        // assigned and useSingleArticleReader is not set. actions_menu and podcast are optional
        // and may be null. logo defaults to "AppLogo-48h", and the background and back button
        // colors default to ColorGroup.defaultBackground and ColorGroup.defaultForeground.
        val topBarConfig = TopBarConfig(
            backgroundColor = colorGroupParser("background_color", topBarJSON, ColorGroup.defaultBackground),
            backButtonColor = colorGroupParser(
                key = "back_button_colors",
                json = topBarJSON,
                defaultColor = ColorGroup.defaultForeground,
            ),
            logoAsset = topBarJSON.optString("logo", "AppLogo-48h"),
            searchConfig = parseToBarSearchConfig(topBarJSON) ?: return,
            settingsConfig = parseTopBarButtonConfig("settings", topBarJSON) ?: return,
            notificationsConfig = parseTopBarButtonConfig("notifications", topBarJSON) ?: return,
            shareArticleConfig = parseTopBarButtonConfig("share", topBarJSON) ?: return,
            bookmarkConfig = parseTopBarToggleButtonConfig("bookmark", topBarJSON) ?: return,
            downloadsConfig = parseTopBarButtonConfig(
                key = "actions_menu",
                json = topBarJSON,
            ),
            audioPlayerConfig = parseTopBarButtonConfig(
                key = "podcast",
                json = topBarJSON,
            ),
        )
        appConfig.topBarConfig = topBarConfig
        // Reached only after a complete top bar was assigned, so the single-article reader flag is
        // switched on only together with it.
        Provider.useSingleArticleReader.update(true)
    }

    /**
     * A button needs an object under key, a complete icon_colors group and a non-empty icon; any
     * missing part yields null. optString returns an empty string for a missing icon, which the
     * isNullOrEmpty check rejects.
     */
    private fun parseTopBarButtonConfig(key: String, json: JSONObject?): ButtonConfig? {
        val buttonJson = json?.optJSONObject(key) ?: return null
        val icon = buttonJson.optString("icon")
        val iconColors = colorGroupParser("icon_colors", buttonJson) ?: return null
        return if (!icon.isNullOrEmpty()) ButtonConfig(
            asset = icon,
            colorGroup = iconColors,
        ) else null
    }

    /**
     * Both states are required. If either selected or unselected fails parseTopBarButtonConfig,
     * the toggle is null, which in turn stops the top bar from being assigned.
     */
    private fun parseTopBarToggleButtonConfig(key: String, json: JSONObject?): ToggleButtonConfig? {
        val buttonJson = json?.optJSONObject(key) ?: return null
        val selected = parseTopBarButtonConfig("selected", buttonJson) ?: return null
        val unselected = parseTopBarButtonConfig("unselected", buttonJson) ?: return null
        return ToggleButtonConfig(
            selected = selected,
            unselected = unselected,
        )
    }

    /**
     * Search needs icon, search_base_url and a complete icon_colors group. The base URL is kept as
     * raw text in searchBaseUrlTemplate and is not checked here.
     */
    private fun parseToBarSearchConfig(json: JSONObject?): SearchConfig? {
        val topBarSearch = json?.optJSONObject("search") ?: return null
        val icon = topBarSearch.optString("icon")
        val baseUrl = topBarSearch.optString("search_base_url")
        val colors = colorGroupParser("icon_colors", topBarSearch) ?: return null
        return if (!icon.isNullOrEmpty() && !baseUrl.isNullOrEmpty()) {
            SearchConfig(
                asset = icon,
                searchBaseUrlTemplate = baseUrl,
                searchColorGroup = colors,
            )
        } else null
    }

    /** Parses the tab configurations */
    private fun parseTabConfigs(
        appConfig: AppConfig,
        newsJSON: JSONObject?,
        tabsConfiguration: JSONArray,
    ) {
        // Works on the tab objects already held in appConfig.tabConfigurations, mutating each
        // newsFeedConfig in place. withIndex is applied before filterNot, so index is the position
        // in the full list including special tabs, and the same position of tabsConfiguration is
        // read. The JSON array must therefore list tabs in the same order; getJSONObject throws if
        // it is shorter or holds a non-object there. Tabs without a newsFeedConfig are skipped.
        val allTabConfigurations = appConfig.tabConfigurations

        // Parse nonSpecial tabs
        allTabConfigurations
            .withIndex().filterNot { isSpecialTab(it.value.name) }
            .forEach { (index, tabConfiguration) ->
                tabConfiguration.newsFeedConfig?.let { newsFeedConfig ->
                    val feedConfigJSON = getJSONObject(
                        "news_list_config",
                        getJSONObject("news_feed_config", tabsConfiguration.getJSONObject(index))
                    )
                    // List configuration layers, highest first: the tab's
                    // news_feed_config.news_list_config, then news.news_list_config, then the
                    // built-in default. Either JSON may be null.
                    val defaultConfigJSON = getJSONObject("news_list_config", newsJSON)
                    newsFeedConfig.listConfiguration = parseNewsListConfig(
                        defaultConfig = defaultConfigJSON,
                        feedConfig = feedConfigJSON,
                    )

                    // The tab's news_feed_config, or null, is merged over the top-level news
                    // object in parseArticlesDisplayConfig. Tab keys win, and nested
                    // article_display objects merge per key.
                    val feedNewsConfigJSON = getJSONObject(
                        "news_feed_config",
                        tabsConfiguration.getJSONObject(index)
                    )
                    newsFeedConfig.articlesDisplayConfiguration =
                        parseArticlesDisplayConfig(feedNewsConfigJSON, newsJSON)
                    // Reads appConfig.newsConfig set by parseNewsConfig; a tab-level
                    // access_entitlements array replaces the news-level list rather than adding to
                    // it.
                    newsFeedConfig.accessEntitlementsList =
                        parseTabEntitlements(appConfig.newsConfig, feedNewsConfigJSON)
                }
            }
        // The stored array drops the special tabs. Because news settings were written into the
        // shared tab objects above, the filtered array carries them.
        appConfig.tabConfigurations = allTabConfigurations
            .filterNot { isSpecialTab(it.name) }
            .toTypedArray()

        // Parse special tabs
        val specialTabs = allTabConfigurations
            .filter { tab -> isSpecialTab(tab.name) }
        var bookmarksConfig: SpecialTabConfig? = null
        var downloadsConfig: SpecialTabConfig? = null
        var settingsConfig: SpecialTabConfig? = null
        // If the same special name appears more than once, the last occurrence wins, since each
        // match overwrites the variable.
        specialTabs.forEach { tab ->
            when (tab.name) {
                "_bookmarks_" -> {
                    bookmarksConfig = SpecialTabConfig(
                        title = tab.title, pinning = tab.getPinning()
                    )
                }
                "_downloads_" -> {
                    downloadsConfig = SpecialTabConfig(
                        title = tab.title, pinning = tab.getPinning()
                    )
                }
                "_settings_" -> {
                    settingsConfig = SpecialTabConfig(
                        title = tab.title, pinning = tab.getPinning()
                    )
                }
            }
        }
        // A special tab that is absent from the config still gets an entry, built with a null
        // title and no pinning, as a listed tab without pinning gets.
        appConfig.specialTabsConfiguration = SpecialTabsConfiguration(
            bookmarks = bookmarksConfig ?: SpecialTabConfig(null, 0),
            downloads = downloadsConfig ?: SpecialTabConfig(null, 0),
            settings = settingsConfig ?: SpecialTabConfig(null, 0),
        )
    }

    /** Parses the news configuration */
    private fun parseNewsConfig(appConfig: AppConfig, newsJSON: JSONObject?) {
        // Without a news object, appConfig.newsConfig is left untouched, and parseTabConfigs later
        // receives null news JSON.
        newsJSON ?: return
        val newsConfig = NewsConfig(
            remoteArticlesConfig = if (newsJSON.has("articles_base_url")) {
                // Remote articles exist only when articles_base_url is present. The URL
                // constructor throws MalformedURLException on an invalid value, which aborts the
                // rest of parse.
                RemoteArticlesConfig(
                    remoteArticlesDownloadBaseUrl = URL(newsJSON.getString("articles_base_url")),
                    singleArticleDisplayConfiguration = run {
                        // Called with no feed JSON, so mergeJSONDict returns newsJSON itself, and
                        // only the news-level keys and its article_display are read.
                        var config = parseArticlesDisplayConfig(null, newsJSON)
                        // When default_browser_colors exists, the four browser colors are rebuilt
                        // from that object alone, with the hard-coded groups as fallback. Counter,
                        // paymeter, close mode and zoom are copied from config. A news-level
                        // article_browser_tint_color is therefore replaced when
                        // default_browser_colors has no tint entry: the tint becomes dark #FFFFFF
                        // and light #000000.
                        if (newsJSON.has("default_browser_colors")) {
                            getJSONObject("default_browser_colors", newsJSON)?.let { defaultJSON ->
                                val defaultBackgroundColor =
                                    ColorGroup(
                                        dark = "#000000".toColorInt(),
                                        light = "#FFFFFF".toColorInt(),
                                    )
                                val defaultTintColor =
                                    ColorGroup(
                                        dark = "#FFFFFF".toColorInt(),
                                        light = "#000000".toColorInt(),
                                    )
                                val defaultForegroundColor =
                                    ColorGroup(
                                        dark = "#B5B5B5".toColorInt(),
                                        light = "#4A4A4A".toColorInt(),
                                    )
                                val defaultDividerColor =
                                    ColorGroup(
                                        dark = "#141414".toColorInt(),
                                        light = "#EBEBEB".toColorInt(),
                                    )
                                config = NewsArticlesDisplayConfiguration(
                                    articleBrowserBackgroundColor = colorGroupParser(
                                        "article_browser_background_color",
                                        defaultJSON,
                                        defaultBackgroundColor
                                    ),
                                    articleBrowserTintColor = colorGroupParser(
                                        "article_browser_tint_color",
                                        defaultJSON,
                                        defaultTintColor
                                    ),
                                    articleBrowserForegroundColor = colorGroupParser(
                                        "article_browser_foreground_color",
                                        defaultJSON,
                                        defaultForegroundColor
                                    ),
                                    articleBrowserDividerColor = colorGroupParser(
                                        "article_browser_divider_color",
                                        defaultJSON,
                                        defaultDividerColor
                                    ),
                                    showArticleCounter = config.showArticleCounter,
                                    paymeterBackgroundColor = config.paymeterBackgroundColor,
                                    paymeterTextColor = config.paymeterTextColor,
                                    articleCloseModeRawValue = config.articleCloseModeRawValue,
                                    allowWebViewUserZoom = config.allowWebViewUserZoom
                                )
                            }
                        }
                        config
                    },
                    onDemandConfiguration = run {
                        // on_demand enable defaults to false through optBoolean. The result is
                        // also pushed to Provider.onDemandArticleEnabled, which happens only when
                        // articles_base_url exists because this block sits inside that branch.
                        if (newsJSON.has("on_demand")) {
                            newsJSON.getJSONObject("on_demand").run {
                                OnDemandConfig(
                                    isEnabled = optBoolean("enable")
                                )
                            }
                        } else {
                            OnDemandConfig(isEnabled = false)
                        }.also { config ->
                            Provider.onDemandArticleEnabled.update(config.isEnabled)
                        }
                    }
                )
            } else null,
            universalLinkParserJs = newsJSON.optString("universal_link_parser_js").ifNotNullOrBlank(),
            defaultOfflineDownloadMode = run {
                // Reads default_offline_download_mode with a default of "wifi", uppercases it with
                // Kotlin's locale-independent uppercase, and maps it with valueOf, so "Wifi" and
                // "WIFI" both give WIFI. An unknown value makes valueOf throw
                // IllegalArgumentException, which is caught here and replaced by WIFI with a
                // warning, so it does not abort parse.
                val rawValue = "default_offline_download_mode".let { key ->
                    newsJSON.optString(
                        key,
                        "wifi"
                    )
                }.uppercase()
                try {
                    NewsOfflineDownloadMode.valueOf(rawValue)
                } catch (e: Exception) {
                    Log.warn("offline download mode not supported, default set to WIFI")
                    NewsOfflineDownloadMode.WIFI
                }
            },
            feedFilterFunctionJs = newsJSON.optString("feed_filter_function").ifNotNullOrBlank(),
            accessEntitlements = newsJSON.optJSONArray("access_entitlements")?.let { array ->
                val list = mutableListOf<String>()
                // accessEntitlements is null when the key is absent or is not an array. An empty
                // array gives an empty list, which parseTabEntitlements still hands on as the
                // news-level list.
                for (i in 0 until array.length()) {
                    list.add(array.getString(i))
                }
                list
            },
            feedConfig = parseFeedConfig(newsJSON.optJSONObject("news_feed_config")),
            sectionBaseUrl = newsJSON.optString("section_base_url")
        )

        // The feed config comes from news.news_feed_config. sectionBaseUrl is an empty string when
        // absent, because optString is used without a fallback.
        appConfig.newsConfig = newsConfig
    }

    /**
     * Precedence: no newsConfig gives null even if the tab lists entitlements. No tab JSON, or no
     * access_entitlements array in it, gives the news-level list; otherwise the tab's list
     * replaces it entirely. Example: news ["a"] with tab ["b"] gives ["b"], and tab [] gives an
     * empty list, not ["a"].
     */
    private fun parseTabEntitlements(
        config: NewsConfig?,
        json: JSONObject?
    ): List<String>? {
        config ?: return null
        json ?: return config.accessEntitlements

        val tabEntitlements = json.optJSONArray("access_entitlements") ?: return config.accessEntitlements
        return mutableListOf<String>().apply {
            for (i in 0 until tabEntitlements.length()) {
                add(tabEntitlements.getString(i))
            }
        }
    }

    /**
     * Three layers, highest first: the feed's display_config, the news-level display_config, and
     * the built-in default. The news level is merged over the built-in layer first, then the feed
     * layer on top, and nested objects such as cell_styles.common merge per key. Example: built-in
     * common title_font_size 18, news common 20 and a silent feed give 20.
     */
    private fun parseNewsListConfig(
        defaultConfig: JSONObject?,
        feedConfig: JSONObject?
    ): NewsListConfiguration {
        val displayConfig = getJSONObject("display_config", defaultConfig)
        val defaultDisplayConfig = JSONObject(defaultNewsListDisplayConfig)
            .getJSONObject("display_config")
        // run works on a possibly null receiver. When the feed has no display_config, this is null
        // and the second merge returns temporalConfig itself.
        val mergedConfig = getJSONObject("display_config", feedConfig).run {
            val temporalConfig = mergeJSONDict(
                source = displayConfig,
                fallback = defaultDisplayConfig
            )
            mergeJSONDict(
                source = this,
                fallback = temporalConfig
            )
        }
        // The merge result is never null because the built-in default is always non-null, so the
        // !! holds.
        return NewsListConfiguration(parseNewsDisplayConfiguration(mergedConfig)!!)
    }

    /**
     * Returns null only for a null input. list_layout_type and show_section_titles are read with
     * getString and getBoolean, which throw when absent; after merging with the built-in defaults
     * they are present. list_background_color is optional and becomes 0 when missing, but invalid
     * text throws from toColorInt.
     */
    private fun parseNewsDisplayConfiguration(displayConfig: JSONObject?): NewsListDisplayConfiguration? {
        displayConfig ?: return null
        val listLayoutType: String = displayConfig.getString("list_layout_type")
        val showSectionTitles: Boolean = displayConfig.getBoolean("show_section_titles")
        val listBackgroundColor: Int = displayConfig.takeIf { it.has("list_background_color") }?.run {
            getColorString("list_background_color", this).toColorInt()
        } ?: 0

        // Optional flag, false when absent.
        val displayFullWidthImages = displayConfig.optBoolean(
            "display_full_width_images_in_small_items_single_column", false
        )
        val cellStyles: JSONObject? = getJSONObject("cell_styles", displayConfig)

        // Specific Styles
        val commonCellStyles = getJSONObject("common", cellStyles)
        // Each cell type is its own entry merged over common, with type values winning. Example:
        // regular {"title_font_size":22} over common {"title_font_size":18,...} gives 22 plus all
        // other common fields.
        val compactJSON = mergeJSONDict(getJSONObject("compact", cellStyles), commonCellStyles)
        val regularJSON = mergeJSONDict(getJSONObject("regular", cellStyles), commonCellStyles)

        val bigSuperwideImageCellStyle =
            mergeJSONDict(getJSONObject("bigSuperwideImage", cellStyles), commonCellStyles)
        val bigSuperwideNoImageCellStyle =
            mergeJSONDict(getJSONObject("bigSuperwideNoImage", cellStyles), commonCellStyles)
        val bigRegularImageCellStyle =
            mergeJSONDict(getJSONObject("bigRegularImage", cellStyles), commonCellStyles)
        val bigRegularNoImageCellStyle =
            mergeJSONDict(getJSONObject("bigRegularNoImage", cellStyles), commonCellStyles)
        val bigCompactImageCellStyle =
            mergeJSONDict(getJSONObject("bigCompactImage", cellStyles), commonCellStyles)
        val bigCompactNoImageCellStyle =
            mergeJSONDict(getJSONObject("bigCompactNoImage", cellStyles), commonCellStyles)
        val smallCompactCellStyle =
            mergeJSONDict(getJSONObject("smallCompact", cellStyles), commonCellStyles)
        val smallCompactNoImageCellStyle =
            mergeJSONDict(getJSONObject("smallCompactNoImage", cellStyles), commonCellStyles)
        val smallRegularCellStyle =
            mergeJSONDict(getJSONObject("smallRegular", cellStyles), commonCellStyles)
        val smallSuperwideCellStyle =
            mergeJSONDict(getJSONObject("smallSuperwide", cellStyles), commonCellStyles)
        val featuredCompactStyle =
            mergeJSONDict(getJSONObject("featuredCompact", cellStyles), commonCellStyles)
        val featuredRegularStyle =
            mergeJSONDict(getJSONObject("featuredRegular", cellStyles), commonCellStyles)
        val featuredSuperWideStyle =
            mergeJSONDict(getJSONObject("featuredSuperwide", cellStyles), commonCellStyles)
        val smallGroupItemCompact =
            mergeJSONDict(getJSONObject("smallGroupItemCompact", cellStyles), commonCellStyles)
        val smallGroupItemRegular =
            mergeJSONDict(getJSONObject("smallGroupItemRegular", cellStyles), commonCellStyles)
        val smallGroupItemSuperwide =
            mergeJSONDict(getJSONObject("smallGroupItemSuperwide", cellStyles), commonCellStyles)
        val fullWidthTextCompact =
            mergeJSONDict(getJSONObject("fullWidthTextCompact", cellStyles), commonCellStyles)
        val fullWidthTextRegular =
            mergeJSONDict(getJSONObject("fullWidthTextRegular", cellStyles), commonCellStyles)
        val fullWidthTextSuperwide =
            mergeJSONDict(getJSONObject("fullWidthTextSuperwide", cellStyles), commonCellStyles)
        // The JSON keys for these three are smallLeftRightImage*, while the local names say
        // smallLandscapeImage and the output fields say smallLeftRightItem*Style.
        val smallLandscapeImageCompact =
            mergeJSONDict(getJSONObject("smallLeftRightImageCompact", cellStyles), commonCellStyles)
        val smallLandscapeImageRegular =
            mergeJSONDict(getJSONObject("smallLeftRightImageRegular", cellStyles), commonCellStyles)
        val smallLandscapeImageSuperwide =
            mergeJSONDict(getJSONObject("smallLeftRightImageSuperwide", cellStyles), commonCellStyles)

        // Style Configuration
        val compactConfig = parseCellStyle(compactJSON!!)
        // A !! throws only when both the type entry and common are missing, which the built-in
        // common layer prevents. Each parseCellStyle call still throws if the merged object lacks
        // a required field, and that aborts parse.
        val regularConfig = parseCellStyle(regularJSON!!)
        val bigSuperwideImageConfig = parseCellStyle(bigSuperwideImageCellStyle!!)
        val bigSuperwideNoImageConfig = parseCellStyle(bigSuperwideNoImageCellStyle!!)
        val bigRegularImageConfig = parseCellStyle(bigRegularImageCellStyle!!)
        val bigRegularNoImageConfig = parseCellStyle(bigRegularNoImageCellStyle!!)
        val bigCompactImageConfig = parseCellStyle(bigCompactImageCellStyle!!)
        val bigCompactNoImageConfig = parseCellStyle(bigCompactNoImageCellStyle!!)
        val smallCompactConfig = parseCellStyle(smallCompactCellStyle!!)
        val smallCompactNoImageConfig = parseCellStyle(smallCompactNoImageCellStyle!!)
        val smallRegularConfig = parseCellStyle(smallRegularCellStyle!!)
        val smallSuperwideConfig = parseCellStyle(smallSuperwideCellStyle!!)
        val featuredCompactConfig = parseCellStyle(featuredCompactStyle!!)
        val featuredRegularConfig = parseCellStyle(featuredRegularStyle!!)
        val featuredSuperwideConfig = parseCellStyle(featuredSuperWideStyle!!)
        val smallGroupItemCompactConfig = parseCellStyle(smallGroupItemCompact!!)
        val smallGroupItemRegularConfig = parseCellStyle(smallGroupItemRegular!!)
        val smallGroupItemSuperwideConfig = parseCellStyle(smallGroupItemSuperwide!!)
        val fullWidthTextCompactConfig = parseCellStyle(fullWidthTextCompact!!)
        val fullWidthTextRegularConfig = parseCellStyle(fullWidthTextRegular!!)
        val fullWidthTextSuperwideConfig = parseCellStyle(fullWidthTextSuperwide!!)
        val smallLandscapeImageCompactConfig = parseCellStyle(smallLandscapeImageCompact!!)
        val smallLandscapeImageRegularConfig = parseCellStyle(smallLandscapeImageRegular!!)
        val smallLandscapeImageSuperwideConfig = parseCellStyle(smallLandscapeImageSuperwide!!)

        // Hands every per-type style to NewsListDisplayConfiguration. The three fullWidthText and
        // three smallLeftRight styles have no built-in entries and equal common plus any
        // configured overrides.
        return NewsListDisplayConfiguration(
            listLayoutType = listLayoutType,
            listBackgroundColor = listBackgroundColor,
            showSectionTitles = showSectionTitles,
            compactCellStyle = compactConfig,
            regularCellStyle = regularConfig,
            bigSuperwideImageCellStyle = bigSuperwideImageConfig,
            bigSuperwideNoImageCellStyle = bigSuperwideNoImageConfig,
            bigRegularImageCellStyle = bigRegularImageConfig,
            bigRegularNoImageCellStyle = bigRegularNoImageConfig,
            bigCompactImageCellStyle = bigCompactImageConfig,
            bigCompactNoImageCellStyle = bigCompactNoImageConfig,
            smallCompactCellStyle = smallCompactConfig,
            smallCompactNoImageCellStyle = smallCompactNoImageConfig,
            smallRegularCellStyle = smallRegularConfig,
            smallSuperwideCellStyle = smallSuperwideConfig,
            featuredCompactCellStyle = featuredCompactConfig,
            featuredRegularCellStyle = featuredRegularConfig,
            featuredSuperwideCellStyle = featuredSuperwideConfig,
            smallGroupItemCompactCellStyle = smallGroupItemCompactConfig,
            smallGroupItemRegularCellStyle = smallGroupItemRegularConfig,
            smallGroupItemSuperwideCellStyle = smallGroupItemSuperwideConfig,
            fullWidthTextItemCompactCellStyle = fullWidthTextCompactConfig,
            fullWidthTextItemRegularCellStyle = fullWidthTextRegularConfig,
            fullWidthTextItemSuperwideCellStyle = fullWidthTextSuperwideConfig,
            smallLeftRightItemCompactStyle = smallLandscapeImageCompactConfig,
            smallLeftRightItemRegularStyle = smallLandscapeImageRegularConfig,
            smallLeftRightItemSuperwideStyle = smallLandscapeImageSuperwideConfig,
            displayFullWidthImagesInSmallItemsSingleColumn = displayFullWidthImages,
        )
    }

    /**
     * Fields read with getString or getDouble are required and throw JSONException when missing;
     * the merged common layer is what normally supplies them. Text colors are optional and fall
     * back to ColorGroup.defaultForeground when absent or incomplete.
     */
    private fun parseCellStyle(cellStyleJSON: JSONObject): NewsListCellStyleConfiguration {
        val backgroundColor = Color.parseColor(getColorString("background_color", cellStyleJSON))
        // first_row_padding_top is optional, and Int.MIN_VALUE is returned when it is absent or
        // not numeric.
        val firstRowPaddingTop = cellStyleJSON.optInt("first_row_padding_top", Int.MIN_VALUE)
        val paywallNotSubscribedAsset =
            cellStyleJSON.optString("no_access_item_asset").ifNotNullOrBlank()
        // Line height is FONT only when label_line_height is exactly "font"; any other value, or
        // absence, gives DEFAULT. The choice applies to every text style of the cell.
        val labelLineHeight =
            if (cellStyleJSON.has("label_line_height") &&
                cellStyleJSON.getString("label_line_height") == "font"
            ) {
                LineHeightMode.FONT
            } else {
                LineHeightMode.DEFAULT
            }
        // Each style takes a font name, a Float size read with getDouble (so integers such as 18
        // are accepted), the cell's shared line height mode and a color group.
        val feedTitleStyle = TextViewStyleConfiguration(
            cellStyleJSON.getString("feed_title_font_name"),
            cellStyleJSON.getDouble("feed_title_font_size").toFloat(),
            labelLineHeight,
            colorGroupParser(
                "feed_title_color",
                cellStyleJSON,
                ColorGroup.defaultForeground
            )
        )
        val titleStyle = TextViewStyleConfiguration(
            cellStyleJSON.getString("title_font_name"),
            cellStyleJSON.getDouble("title_font_size").toFloat(),
            labelLineHeight,
            colorGroupParser("title_color", cellStyleJSON, ColorGroup.defaultForeground)
        )
        val dateStyle = TextViewStyleConfiguration(
            cellStyleJSON.getString("date_font_name"),
            cellStyleJSON.getDouble("date_font_size").toFloat(),
            labelLineHeight,
            colorGroupParser("date_color", cellStyleJSON, ColorGroup.defaultForeground)
        )
        val summaryStyle = TextViewStyleConfiguration(
            cellStyleJSON.getString("summary_font_name"),
            cellStyleJSON.getDouble("summary_font_size").toFloat(),
            labelLineHeight,
            colorGroupParser("summary_color", cellStyleJSON, ColorGroup.defaultForeground)
        )
        // Kicker text is uppercased by default. uppercase_kicker turns it off for any integer
        // other than 1, so 0 and 2 both disable it, while a non-numeric value throws from getInt.
        val kickerStyle = TextViewStyleConfiguration(
            cellStyleJSON.getString("kicker_font_name"),
            cellStyleJSON.getDouble("kicker_font_size").toFloat(),
            labelLineHeight,
            colorGroupParser("kicker_color", cellStyleJSON, ColorGroup.defaultForeground),
            uppercase = if (cellStyleJSON.has("uppercase_kicker")) {
                cellStyleJSON.getInt("uppercase_kicker") == 1
            } else {
                true
            }
        )
        // Status labels are always uppercase, whatever the configuration says.
        val statusLabelStyle = TextViewStyleConfiguration(
            cellStyleJSON.getString("status_label_font_name"),
            cellStyleJSON.getDouble("status_label_font_size").toFloat(),
            labelLineHeight,
            colorGroupParser(
                "status_label_color",
                cellStyleJSON,
                ColorGroup.defaultForeground
            ),
            uppercase = true
        )
        // The overlay variant shares status_label_font_name and status_label_font_size with the
        // status label, but always uses ColorGroup.defaultBackground as its color.
        val statusLabelOverlayStyle = TextViewStyleConfiguration(
            cellStyleJSON.getString("status_label_font_name"),
            cellStyleJSON.getDouble("status_label_font_size").toFloat(),
            labelLineHeight,
            ColorGroup.defaultBackground,
            uppercase = true
        )
        val bylineStyle = TextViewStyleConfiguration(
            cellStyleJSON.getString("byline_font_name"),
            cellStyleJSON.getDouble("byline_font_size").toFloat(),
            labelLineHeight,
            colorGroupParser("byline_color", cellStyleJSON, ColorGroup.defaultForeground),
            uppercase = false
        )
        val listGroupTitleStyle = TextViewStyleConfiguration(
            cellStyleJSON.getString("list_group_title_font_name"),
            cellStyleJSON.getDouble("list_group_title_font_size").toFloat(),
            labelLineHeight,
            colorGroupParser(
                "list_group_title_color",
                cellStyleJSON,
                ColorGroup.defaultForeground
            )
        )
        val listItemDateStyle = TextViewStyleConfiguration(
            cellStyleJSON.getString("list_item_date_font_name"),
            cellStyleJSON.getDouble("list_item_date_font_size").toFloat(),
            labelLineHeight,
            colorGroupParser(
                "list_item_date_color",
                cellStyleJSON,
                ColorGroup.defaultForeground
            )
        )
        val listItemTitleStyle = TextViewStyleConfiguration(
            cellStyleJSON.getString("list_item_title_font_name"),
            cellStyleJSON.getDouble("list_item_title_font_size").toFloat(),
            labelLineHeight,
            colorGroupParser(
                "list_item_title_color",
                cellStyleJSON,
                ColorGroup.defaultForeground
            )
        )
        val sectionDividerTitleStyle = TextViewStyleConfiguration(
            cellStyleJSON.getString("section_divider_title_font_name"),
            cellStyleJSON.getDouble("section_divider_title_font_size").toFloat(),
            labelLineHeight,
            colorGroupParser(
                "section_divider_title_color",
                cellStyleJSON,
                ColorGroup.defaultForeground
            ),
            uppercase = true
        )

        // Both colors are required: getColorString throws when the key is missing, and
        // Color.parseColor throws when the text is invalid.
        val sectionDividerBackgroundColor =
            Color.parseColor(getColorString("section_divider_background_color", cellStyleJSON))
        val featureBackgroundColor =
            Color.parseColor(getColorString("feature_background_color", cellStyleJSON))

        return NewsListCellStyleConfiguration(
            backgroundColor = backgroundColor,
            firstRowPaddingTop = firstRowPaddingTop,
            sectionDividerBackgroundColor = sectionDividerBackgroundColor,
            featureBackgroundColor = featureBackgroundColor,
            feedTitleStyle = feedTitleStyle,
            titleStyle = titleStyle,
            bylineStyle = bylineStyle,
            dateStyle = dateStyle,
            summaryStyle = summaryStyle,
            kickerStyle = kickerStyle,
            statusLabelStyle = statusLabelStyle,
            statusLabelOverlayStyle = statusLabelOverlayStyle,
            listGroupTitleStyle = listGroupTitleStyle,
            listItemDateStyle = listItemDateStyle,
            listItemTitleStyle = listItemTitleStyle,
            sectionDividerTitleStyle = sectionDividerTitleStyle,
            noAccessItemAsset = paywallNotSubscribedAsset,
        )
    }

    /**
     * Builds feed-level settings from news.news_feed_config; a null object gives all defaults.
     */
    private fun parseFeedConfig(newsFeedConfig: JSONObject?): FeedConfig {
        // "page" is used only when newsFeedConfig is null. When the object exists but lacks the
        // key, optString returns an empty string instead.
        val adSlotIdentifier = newsFeedConfig?.optString("adSlotIdentifier") ?: "page"
        val mapper = ObjectMapper()
        // analyticsData is round-tripped through its JSON text into a Jackson HashMap. A missing
        // object serializes as "{}" and yields an empty map, and a parse failure or non-map result
        // also yields an empty map through orEmpty.
        val analyticsData = (newsFeedConfig?.optJSONObject("analyticsData") ?: emptyMap<String, Any?>())
            .toString().run {
                try {
                    @Suppress("UNCHECKED_CAST")
                    mapper.readValue(this, HashMap::class.java) as? Map<String, Any>
                } catch (e: Exception) {
                    null
                }
                    .orEmpty()
            }
        // Only the four top-level article_browser_* colors are read here; article_display is not
        // consulted, and counter, paymeter, close mode and zoom are fixed defaults.
        val articlesDisplayConfig = NewsArticlesDisplayConfiguration(
            articleBrowserBackgroundColor = colorGroupParser(
                "article_browser_background_color",
                newsFeedConfig,
                ColorGroup(dark = "#000000".toColorInt(), light = "#FFFFFF".toColorInt())
            ),
            articleBrowserTintColor = colorGroupParser(
                "article_browser_tint_color",
                newsFeedConfig,
                ColorGroup(dark = "#FFFFFF".toColorInt(), light = "#000000".toColorInt())
            ),
            articleBrowserForegroundColor = colorGroupParser(
                "article_browser_foreground_color",
                newsFeedConfig,
                ColorGroup(dark = "#B5B5B5".toColorInt(), light = "#4A4A4A".toColorInt())
            ),
            articleBrowserDividerColor = colorGroupParser(
                "article_browser_divider_color",
                newsFeedConfig,
                ColorGroup(dark = "#141414".toColorInt(), light = "#EBEBEB".toColorInt())
            ),
            showArticleCounter = false,
            paymeterBackgroundColor = ColorGroup(
                ContextCompat.getColor(context, R.color.m_paywall_meter_strip_background)
            ),
            paymeterTextColor = ColorGroup(ContextCompat.getColor(context, R.color.m_paywall_meter_strip_text)),
            articleCloseModeRawValue = "close_button",
            allowWebViewUserZoom = false
        )
        // Defaults to false when either the object or the key is absent.
        val freeFullArticleAccess =
            newsFeedConfig?.optBoolean("free_full_article_access", false) ?: false
        // The merge object is deserialized by Jackson into NewsFeedMergeConfiguration. An absent
        // object is read from "{}", and any exception gives null rather than failing parse.
        val merge = try {
            val mergeJSON = newsFeedConfig
                ?.optJSONObject("merge")
                ?.toString()
                ?: "{}"
            mapper.readValue(mergeJSON, NewsFeedMergeConfiguration::class.java)
        } catch (e: Exception) {
            null
        }
        // FeedConfig receives analytics as a possibly empty map and merge as a possibly null
        // value.
        return FeedConfig(adSlotIdentifier, analyticsData, articlesDisplayConfig, freeFullArticleAccess, merge)
    }

    /**
     * Colors resolve in three layers, later winning: the hard-coded defaults declared below, then
     * the top-level article_browser_* keys of the merged JSON, then the same keys inside
     * article_display. Paymeter colors, close mode, counter and zoom are read only from
     * article_display.
     */
    private fun parseArticlesDisplayConfig(
        newsFeedConfig: JSONObject?,
        newsConfig: JSONObject?
    ): NewsArticlesDisplayConfiguration {
        var backgroundColor = ColorGroup(
            dark = "#000000".toColorInt(),
            light = "#FFFFFF".toColorInt(),
        )
        var tintColor = ColorGroup(
            dark = "#FFFFFF".toColorInt(),
            light = "#000000".toColorInt(),
        )
        var foregroundColor = ColorGroup(
            dark = "#B5B5B5".toColorInt(),
            light = "#4A4A4A".toColorInt(),
        )
        var dividerColor = ColorGroup(
            dark = "#141414".toColorInt(),
            light = "#EBEBEB".toColorInt(),
        )
        // Paymeter defaults come from Android resources and are replaced only by keys inside
        // article_display.
        var paymeterBackgroundColor = ColorGroup(ContextCompat.getColor(context, R.color.m_paywall_meter_strip_background))
        var paymeterTextColor = ColorGroup(ContextCompat.getColor(context, R.color.m_paywall_meter_strip_text))
        // Holds the enum's string value rather than the enum itself, because
        // NewsArticlesDisplayConfiguration takes a raw value.
        var articleCloseMode: String =
            ArticleCloseMode.CLOSE_BUTTON.value // Default articleCloseModeRawValue mode
        var showArticleCounter = false
        var allowWebViewUserZoom = false
        // Feed keys override news keys, and nested objects merge recursively. So a feed
        // article_display with only article_close_mode keeps the news-level show_article_counter.
        // With both inputs null, nothing is read and all defaults are returned.
        val displayConfig = mergeJSONDict(
            source = newsFeedConfig,
            fallback = newsConfig,
        )
        // Top-level browser colors are applied first so that article_display entries, handled
        // below, can override them.
        displayConfig?.let { config ->
            backgroundColor = colorGroupParser(
                "article_browser_background_color",
                config,
                backgroundColor
            )
            tintColor = colorGroupParser(
                "article_browser_tint_color",
                config,
                tintColor
            )
            foregroundColor = colorGroupParser(
                "article_browser_foreground_color",
                config,
                foregroundColor
            )
            dividerColor = colorGroupParser(
                "article_browser_divider_color",
                config,
                dividerColor
            )
            // When present, article_display must be an object; getJSONObject throws otherwise and
            // aborts parse.
            if (config.has("article_display")) {
                val articleParams = config.getJSONObject("article_display")
                // The configured text is uppercased and matched against ArticleCloseMode names, so
                // "close_button" becomes CLOSE_BUTTON and its value is stored. An unknown name
                // throws inside valueOf, is caught with a warning, and the previous default
                // remains.
                if (articleParams.has("article_close_mode")) {
                    val configArticleCloseMode = articleParams.getString("article_close_mode")
                    try {
                        val rawValue = configArticleCloseMode.uppercase()
                        articleCloseMode = ArticleCloseMode.valueOf(rawValue).value
                    } catch (e: Exception) {
                        Log.warn("article_close_mode = $configArticleCloseMode not supported")
                    }
                }
                // The counter is shown only when the key exists and is true; user zoom defaults to
                // false through optBoolean.
                showArticleCounter =
                    articleParams.has("show_article_counter") &&
                    articleParams.getBoolean("show_article_counter")
                allowWebViewUserZoom = articleParams.optBoolean("webview_allow_user_zoom", false)

                // Paymeter colors accept a single color string or a dark/light object; an absent
                // or incomplete entry keeps the resource default.
                paymeterBackgroundColor = getColorWithFallBack(
                    "paymeter_background_color",
                    articleParams,
                    paymeterBackgroundColor
                )
                paymeterTextColor = getColorWithFallBack(
                    "paymeter_text_color",
                    articleParams,
                    paymeterTextColor
                )

                // Update colors if defined
                backgroundColor = colorGroupParser(
                    "article_browser_background_color",
                    articleParams,
                    backgroundColor
                )
                // Example: a news-level article_browser_tint_color of "ff0000" and an
                // article_display tint of "00ff00" end as "00ff00" for both dark and light.
                tintColor = colorGroupParser(
                    "article_browser_tint_color",
                    articleParams,
                    tintColor
                )
                foregroundColor = colorGroupParser(
                    "article_browser_foreground_color",
                    articleParams,
                    foregroundColor
                )
                dividerColor = colorGroupParser(
                    "article_browser_divider_color",
                    articleParams,
                    dividerColor
                )
            }
        }

        // Every field is non-null here, since each step above only replaces a default with a
        // parsed value.
        return NewsArticlesDisplayConfiguration(
            articleBrowserBackgroundColor = backgroundColor,
            articleBrowserTintColor = tintColor,
            articleBrowserForegroundColor = foregroundColor,
            articleBrowserDividerColor = dividerColor,
            showArticleCounter = showArticleCounter,
            paymeterBackgroundColor = paymeterBackgroundColor,
            paymeterTextColor = paymeterTextColor,
            articleCloseModeRawValue = articleCloseMode,
            allowWebViewUserZoom = allowWebViewUserZoom
        )
    }

    // endregion
}
