/*
 * Checks how a ConfigSelector picks a news layout spec: a spec read from a named asset file wins
 * over the spec written inline in the app config, and the inline spec is used when the asset is
 * absent, unparsable or disabled. The first test feeds a live selector from the stored app config
 * and an injected asset pack backed by a temporary folder. The second builds selectors directly
 * from fixed N3KConfig and AssetAccess observables. Each selection is awaited by subscribing and
 * idling the main looper until the expected value arrives.
 */
package fi.selbenix.maggio.library.n3k

import android.app.Application
import android.os.Looper
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.util.ParseUtils
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.rxjava.Observable
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.Executor

/**
 * A plain Application replaces the one in the manifest.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConfigSelectorTest {
    /**
     * A fresh folder for each test holds the asset pack's files.
     */
    @get:Rule
    val folder = TemporaryFolder()

    // Specs told apart by their column width.
    private fun spec(columnWidth: Int) = """{"enable":true,"articleLayouts":[],"fragmentLayouts":[],"titleLayouts":[],
        "bannerLayouts":[],"colors":[],"fonts":[],"textStyles":{},"conditionalDateFormats":{},"bindings":[],
        "templates":[],"layoutModifiers":{"forceUniformHeight":[]},"screenLayouts":[{"conditional":{"atom":{"ref":{"name":"true"}}},
        "content":{"columns":{"width":{"atom":{"number":$columnWidth}},"separator":{"atom":{"number":10}},"sides":{"atom":{"number":20}}}}}]}"""

    /**
     * Expected selections are built by parsing the same JSON, and the assertions rely on Spec
     * comparing equal by its parsed content.
     */
    private fun parsed(json: String): LayoutSpecification = ParseUtils.newGson().fromJson(json, LayoutSpecification::class.java)

    /**
     * Idles the main looper up to 200 times with 25 ms sleeps between, about five seconds at most,
     * stopping as soon as the newest selection equals expected. It returns the last selection
     * seen, which may still differ, so the caller's assertEquals shows what actually arrived.
     */
    private fun awaitSelection(selector: ConfigSelector, expected: ConfigSelector.Selection): ConfigSelector.Selection? {
        var selection: ConfigSelector.Selection? = null
        // Each emission overwrites the variable, so only the newest selection counts.
        selector.subscribe { selection = it }
        for (i in 0 until 200) {
            // Runs the tasks posted to the main looper so queued deliveries can reach the
            // subscriber.
            shadowOf(Looper.getMainLooper()).idle()
            if (selection == expected) break
            // The sleep gives work on other threads time to post its results.
            Thread.sleep(25)
        }
        return selection
    }

    @Test
    fun choosesTheAssetPackSpecOverTheAppConfigAndFallsBackOnTheAppConfig() {
        val context = RuntimeEnvironment.getApplication()
        // The app config is written straight into the legacy preferences under the profile's key,
        // and onAppConfigUpdated then makes the profile take it in.
        val preferences = AndroidVersionUtils.legacyPreferences(context)
        preferences.edit().putString(UserProfile.KEY_APP_CONFIG,
            """{"news_layouts":${spec(100)},"news_layouts_asset":"n3k_layouts.json"}""").commit()
        val userProfile = UserProfile.newInstance(context)
        userProfile.onAppConfigUpdated()
        // The asset file holds the width-200 spec while the app config inline holds width 100, so
        // a 200 selection shows that the asset won.
        folder.newFile("n3k_layouts.json").writeText(spec(200))
        // Runs each task on the calling thread; it serves as both executors of the asset pack.
        val direct = Executor { it.run() }
        // The pack is rooted at the temporary folder, so the name n3k_layouts.json in the app
        // config resolves to the file just written.
        AssetPackHolder.injectAssetPack(AssetPack(folder.root.path, context.resources.displayMetrics, 2f, direct, direct))

        val selector = ConfigSelector.makeLive(userProfile)
        val fromAsset = ConfigSelector.Selection.Spec(parsed(spec(200)))
        assertEquals(fromAsset, awaitSelection(selector, fromAsset))

        // A new app config without the asset name selects the spec written in the app config.
        preferences.edit().putString(UserProfile.KEY_APP_CONFIG, """{"news_layouts":${spec(100)}}""").commit()
        // The same subscribed selector must switch to the inline width-100 spec once the asset
        // name is gone from the app config.
        userProfile.onAppConfigUpdated()
        val fromAppConfig = ConfigSelector.Selection.Spec(parsed(spec(100)))
        assertEquals(fromAppConfig, awaitSelection(selector, fromAppConfig))
    }

    @Test
    fun fallsBackOnTheAppConfigSpecWhenTheAssetIsMissingOrBrokenAndFindsNoneWithoutEither() {
        // broken.json is cut off mid-object so it cannot be parsed; disabled.json parses but has
        // enable false.
        val assets = mapOf("broken.json" to "{\"enable\":", "disabled.json" to "{\"enable\":false}")
        // The first function looks names up in the map and returns null for unknown ones such as
        // missing.json; the other two always return null.
        val access = AssetAccess({ assets[it]?.toByteArray() }, { null }, { null })
        val inline = parsed(spec(100))
        // Builds the selector from single-value observables, so no profile or asset pack is
        // involved.
        fun select(config: ConfigSelector.N3KConfig, expected: ConfigSelector.Selection) =
            awaitSelection(ConfigSelector(Observable.just(config), Observable.just(access)), expected)

        // Each of the three bad assets must fall back on the inline width-100 spec; the asset name
        // is the assertion message, so a failure shows which case broke.
        for (assetName in listOf("missing.json", "broken.json", "disabled.json")) {
            val expected = ConfigSelector.Selection.Spec(inline)
            assertEquals(assetName, expected, select(ConfigSelector.N3KConfig(inline, assetName), expected))
        }
        // With no inline spec and an unparsable asset nothing is left to choose, so NoSpecFound is
        // expected.
        val none = ConfigSelector.Selection.NoSpecFound
        assertEquals(none, select(ConfigSelector.N3KConfig(null, "broken.json"), none))
    }
}
