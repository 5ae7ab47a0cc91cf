package fi.selbenix.editions.internal.entitlements

import android.app.Application
import fi.selbenix.editions.internal.catalog.MaggioIssue
import fi.selbenix.editions.internal.model.RemoteIssue
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IssueAccessEntitlementsTest {
    /**
     * Only the guid, product tag and publication time take part in these checks.
     */
    private fun issue(guid: String, productTag: String, publishedAt: String) = MaggioIssue(RemoteIssue().also {
        it.guid = guid; it.productTag = productTag; it.publishedAt = publishedAt
    }, false, false, null)

    private val inRange = issue("dea24a62-8de4-4a26-af09-3b0f68052e4c", "joroistenlehti", "2026-12-10T06:00:00+0000")
    private val afterRange = issue("56f6e400-88d0-46bc-9373-8d8d3082cb55", "joroistenlehti", "2026-12-12T06:00:00+0000")
    /**
     * This issue is published after the range, so it gets access only through the guid list.
     */
    private val listed = issue("0b7a2a4e-7a5e-4b44-9d7c-1f0e8f1f3a10", "joroistenlehti", "2026-12-12T06:00:00+0000")

    private fun access(json: String) = DistEntitlementsParser.parseEntitlements(JSONObject(json))!!

    @Test
    fun grantsIssuesByProductDateRangeOrGuidAndDropsInvalidRanges() {
        // The joroistenlehti range ends on 12-11, so the 12-10 issue is in it and the 12-12 issue
        // is not. A range without "to" is invalid.
        val entitlements = access("""{"guids":["${listed.guid}"],"products":[
            {"product_tag":"joroistenlehti","ranges":[{"from":"2026-12-01T00:00:00Z","to":"2026-12-11T00:00:00Z"}]},
            {"product_tag":"sunnuntai"}, {"product_tag":"viikko","ranges":[{"from":"2026-12-01T00:00:00Z"}]}]}""")
        assertEquals(listOf(true, false, true), listOf(inRange, afterRange, listed).map { entitlements.hasAccessToCatalogEntry(it) })
        // A product without ranges covers all its issues; one with an invalid range is dropped.
        assertEquals(listOf(false, true, false), listOf("joroistenlehti", "sunnuntai", "viikko").map { entitlements.hasAccessToAllOfProduct(it) })
        // Neither this guid nor the dropped viikko product grants access.
        assertEquals(false, entitlements.hasAccessToCatalogEntry(issue(listed.guid.reversed(), "viikko", "2026-12-05T06:00:00+0000")))

        // "everything" grants every issue and product even with an empty guid list.
        val everything = access("""{"everything":true,"guids":[]}""")
        assertEquals(true, everything.hasAccessToCatalogEntry(afterRange) && everything.hasAccessToAllOfProduct("viikko"))
    }
}
