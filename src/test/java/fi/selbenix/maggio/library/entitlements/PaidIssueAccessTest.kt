/*
 * Drives the launched app against a local stub server to check how a paid issue opens. A bad
 * stored password is set before the resetting launch, the launch's authorization refresh signs the
 * user out, and a tap on the paid issue then starts the sign-in screen without any download_info
 * request naming the issue. The server's issues_authorization answer is then replaced with one
 * whose entitlement lists the issue. A forced entitlements refresh grants access, and the next tap
 * posts a download_info request carrying the issue guid and the authorization blob.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.networking.encodeBasicAuthorization
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.AppState
import fi.selbenix.maggio.library.MaggioStandalone
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.login.ui.LoginActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.stubserver.StubServer
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/**
 * Robolectric runs the test in a simulated Android runtime, and Conscrypt is kept out as security
 * provider.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
// Its own Robolectric sandbox (a package list no other test names): the app's holders are set up once a process.
@Config(instrumentedPackages = ["sandbox.PaidIssueAccessTest"])
class PaidIssueAccessTest {
    /**
     * Set anew for each test by startServer from AppStart.prepare.
     */
    private lateinit var server: StubServer
    /**
     * Guid of the issue that needs an entitlement; matched both as a catalog UUID and as text
     * inside request bodies.
     */
    private val paidGuid = "56f6e400-88d0-46bc-9373-8d8d3082cb55"

    @Before
    fun startServer() {
        server = AppStart.prepare()
    }

    @After
    fun stopServer() {
        // Runs after every test, also when an assertion failed, so the next test gets a fresh
        // server.
        server.stop()
    }

    @Test
    fun aWrongPasswordSignsOutAndOnlyTheDistAuthorizationsEntitlementOpensThePaidIssue() {
        // The credentials are stored before the launch so that the launch's authorization refresh
        // sends them.
        val userProfile = UserProfile.newInstance(RuntimeEnvironment.getApplication())
        userProfile.setBasicAuthorization(encodeBasicAuthorization("lukija@example.com", "väärä"))
        MaggioStandalone.startResettingApp()
        // Each wait is wrapped in assertTrue, so a condition that stays false within the limit
        // fails the test; the launch alone may take up to 60 seconds.
        assertTrue(AppStart.runLooperUntil(60_000) { MaggioStandalone.state == AppState.OK })
        // The launch's authorization refresh: the stand-in does not take the password (BAD_CREDENTIALS).
        assertTrue(AppStart.runLooperUntil(10_000) { !userProfile.isAuthenticated })

        // The library screen is created and taken through setup; the catalog is then awaited on
        // the looper before the issue is looked up.
        val library = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        assertTrue(AppStart.runLooperUntil(10_000) { IssueCatalogHolder.issueCatalog?.issue(UUID.fromString(paidGuid)) != null })
        // Looked up again now that the wait showed the issue is present.
        val paid = IssueCatalogHolder.issueCatalog!!.issue(UUID.fromString(paidGuid))!!
        // Without an entitlement the tap asks the signed-out user to sign in.
        library.onIssueSelected(paid, null, 0)
        // The shadow records the activities started from the library, handed out one at a time by
        // nextStartedActivity.
        val started = shadowOf(library)
        // generateSequence drains the started intents until nextStartedActivity yields null, so
        // the login screen is found even if other activities were started before it.
        assertTrue(AppStart.runLooperUntil(5_000) {
            generateSequence { started.nextStartedActivity }.any { it.component?.className == LoginActivity::class.java.name }
        })
        // No download_info request body may name the paid guid: the refused tap must not reach the
        // download step.
        assertFalse(server.requests("/dist/joroistenlehti/v4/download_info").any { it.bodyText().contains(paidGuid) })

        // An authorization that lists the issue opens it: its download is asked for with the authorization's blob.
        server.answer("/dist/joroistenlehti/v4/issues_authorization", 200, """{"authenticated":false,"authorization":{"blob":"test-blob",
            "expires":"2099-01-01T00:00:00Z","entitlements":{"guids":["$paidGuid"],"products":[]}}}""")
        val dist = DistEntitlementsProviderHolder.distEntitlementsProvider!!
        // Refetches regardless of the stored expiry, so the replaced answer is read.
        dist.refreshEntitlementsIgnoringExpiry()
        assertTrue(AppStart.runLooperUntil(10_000) { dist.accessToIssue(paid) == IssueAccess.HAS_ACCESS })
        library.onIssueSelected(paid, null, 0)
        // The body is matched as form text: it must name the issue and carry the blob from the
        // replaced authorization answer.
        assertTrue(AppStart.runLooperUntil(10_000) {
            server.requests("/dist/joroistenlehti/v4/download_info").any { it.bodyText().contains("issue_guid=$paidGuid") && it.bodyText().contains("blob=test-blob") }
        })
    }
}
