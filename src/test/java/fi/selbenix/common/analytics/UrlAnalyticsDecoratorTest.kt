/*
 * Configures the shared URL decorator with a fixed analytics context, then checks which parts of a
 * URL it rewrites. Only query values are filled in. Strings without a placeholder or a query, and
 * URIs that are not hierarchical, come back unchanged.
 */
package fi.selbenix.common.analytics

import android.app.Application
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UrlAnalyticsDecoratorTest {
    @Test
    fun fillsPlaceholdersInTheQueryOnly() {
        UrlAnalyticsDecoratorHolder.configureUrlAnalyticsDecorator(object : AnalyticsContextProvider {
            override fun analyticsContext(): Map<String, Any> = mapOf("ID" to "a b", "Count" to 5)
        })
        val decorator = UrlAnalyticsDecoratorHolder.decorator()!!

        // In the path, __ID__ stays as it is. In the query, "a b" is encoded as a%20b, the number
        // 5 becomes "5", the unknown __Missing__ becomes empty, and the #top fragment is kept.
        assertEquals("https://ads.example/__ID__/p?uid=a%20b&n=5&keep=x&gone=#top",
            decorator.decorateUrl("https://ads.example/__ID__/p?uid=__ID__&n=__Count__&keep=x&gone=__Missing__#top"))
        // Without a placeholder, a query, or a hierarchical URI the string comes back as it was.
        assertEquals("https://ads.example/p?a=b%2fc&b=____", decorator.decorateUrl("https://ads.example/p?a=b%2fc&b=____"))
        assertEquals("https://ads.example/__ID__", decorator.decorateUrl("https://ads.example/__ID__"))
        assertEquals("mailto:x@ads.example?subject=__ID__", decorator.decorateUrl("mailto:x@ads.example?subject=__ID__"))
    }
}
