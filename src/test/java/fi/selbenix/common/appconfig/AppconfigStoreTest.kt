/*
 * Parses a config JSON into AppconfigStore, then builds a second store on the same
 * SharedPreferences to check that the config was persisted. A string that fails to parse is
 * rejected and leaves the last stored config in place.
 */
package fi.selbenix.common.appconfig

import android.app.Application
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppconfigStoreTest {
    private val json = """{"server_name": "joroistenlehti", "dist_api_version": 4,
        "app_content_url": "https://appdata.example/content", "app_content_compositions": [],
        "book_prefix_url": "https://appdata.example/books",
        "editions_issue_list_url_template": "https://appdata.example/%s/issues.json", "editions_orgs": ["jl"]}"""

    private fun preferences() = RuntimeEnvironment.getApplication().getSharedPreferences("appconfig", Context.MODE_PRIVATE)

    @Test
    fun parsesStoresAndRestoresTheAppConfig() {
        val store = AppconfigStore(preferences())
        // A fresh preferences file holds no config, so appconfig starts as null.
        assertNull(store.appconfig)
        assertTrue(store.setAppConfig(json))
        assertEquals("joroistenlehti", store.appconfig!!.serverName)
        assertEquals(4, store.appconfig!!.distApiVersion)
        // editions_orgs is read into a list of strings.
        assertEquals(listOf("jl"), store.appconfig!!.editionsOrgs)

        val restored = AppconfigStore(preferences())
        // bookPrefixUrl is a parsed URL type here, so the comparison is made on its string form.
        assertEquals("https://appdata.example/books", restored.appconfig!!.bookPrefixUrl.toString())
        // The restored store's listener already carries the loaded config, equal to what the first
        // store parsed.
        assertEquals(store.appconfig, restored.appconfigListener.value)
    }

    @Test
    fun keepsTheLastGoodConfigWhenTheNewOneDoesNotParse() {
        val store = AppconfigStore(preferences())
        store.setAppConfig(json)
        // setAppConfig reports false for JSON that does not parse.
        assertFalse(store.setAppConfig("{not json"))
        assertEquals("joroistenlehti", AppconfigStore(preferences()).appconfig!!.serverName)
    }
}
