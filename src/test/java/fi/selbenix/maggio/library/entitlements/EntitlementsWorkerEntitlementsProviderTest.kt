package fi.selbenix.maggio.library.entitlements

import android.app.Application
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.KovenantInitializer
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.util.AppdataNetworkingPrivateApi
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EntitlementsWorkerEntitlementsProviderTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var worker: HttpServer
    private val requests = CopyOnWriteArrayList<Pair<String?, String?>>()
    @Volatile private var status = 200
    @Volatile private var body = ""
    private lateinit var userProfile: UserProfile
    private val cacheFile get() = File(app.filesDir, "entitlements_worker.json")

    private fun jwt(exp: Long, vararg ents: String): String {
        fun part(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
        val list = ents.joinToString(",") { "\"$it\"" }
        return part("""{"alg":"ES256"}""") + "." + part("""{"ent":[$list],"exp":$exp}""") + ".c2ln"
    }

    private val inAnHour get() = System.currentTimeMillis() / 1000 + 3600

    @Before
    fun setUp() {
        KovenantInitializer.configureKovenant()
        worker = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        worker.createContext("/entitlements") { exchange ->
            requests.add(exchange.requestHeaders.getFirst("Authorization") to exchange.requestURI.rawQuery)
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        worker.start()
        userProfile = UserProfile.newInstance(app)
    }

    @After
    fun tearDown() {
        worker.stop(0)
    }

    private fun provider(): EntitlementsWorkerEntitlementsProvider {
        EntitlementsWorkerEntitlementsProviderHolder.configure(
            URL("http://127.0.0.1:${worker.address.port}/entitlements"),
            AppdataNetworkingPrivateApi.createAppdataNetworking(app),
            userProfile,
            AndroidVersionUtils.legacyPreferences(app),
            cacheFile
        )
        return EntitlementsWorkerEntitlementsProviderHolder.entitlementsWorkerEntitlementsProvider()
    }

    /** Refreshes and waits for the listener; true on success, false on failure. */
    private fun refresh(provider: EntitlementsWorkerEntitlementsProvider): Boolean {
        var outcome: Boolean? = null
        val listener = object : IssueAccessInformationProvider.Listener {
            override fun issueAccessInformationProviderDidUpdateAccessInformation(provider: IssueAccessInformationProvider) {
                outcome = true
            }

            override fun issueAccessInformationUpdateDidFailWithError(provider: IssueAccessInformationProvider, error: Exception) {
                outcome = false
            }
        }
        provider.addAccessInformationUpdatesListener(listener)
        provider.refreshEntitlementsIgnoringExpiry()
        val deadline = System.currentTimeMillis() + 15_000
        while (outcome == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        provider.removeAccessInformationUpdatesListener(listener)
        return outcome!!
    }

    @Test
    fun theWorkersJwtDecidesWhichProductsTheSignedInUserMayRead() {
        userProfile.setTokenAuthorization("user-token")
        val token = jwt(inAnHour, "joroistenlehti")
        body = """{"token":"$token"}"""
        val provider = provider()

        assertTrue(refresh(provider))

        assertEquals("Bearer user-token", requests.single().first)
        assertEquals(IssueAccess.HAS_ACCESS, provider.accessToProduct("joroistenlehti"))
        assertEquals(IssueAccess.NO_ACCESS, provider.accessToProduct("muu-lehti"))
        assertEquals(IssueAccess.NO_ACCESS, provider.accessToEverything())
        assertEquals(token, provider.jwt)
        // The worker's token replaces the stored one for the next request.
        assertEquals(token, UserTokenGateway.token)
    }

    @Test
    fun cachedEntitlementsSurviveARestartAndSignOutForgetsThem() {
        userProfile.setTokenAuthorization("user-token")
        body = """{"token":"${jwt(inAnHour, "joroistenlehti")}"}"""
        assertTrue(refresh(provider()))

        val restarted = provider()
        assertEquals(IssueAccess.HAS_ACCESS, restarted.accessToProduct("joroistenlehti"))
        assertEquals(1, requests.size)

        restarted.userSignOut()
        assertNull(userProfile.authorization)
        assertEquals(IssueAccess.NO_ACCESS, restarted.accessToProduct("joroistenlehti"))
        assertEquals("", cacheFile.readText())
        assertEquals(1, requests.size)
    }

    @Test
    fun withoutCredentialsOrWithAFailingWorkerThereIsNoAccess() {
        val provider = provider()
        var error: Any? = null
        provider.provideValidJwt(null) { _, e -> error = e }
        assertNotNull(error)
        assertTrue(requests.isEmpty())

        // Basic credentials stored by the login form are sent as they are.
        userProfile.setBasicAuthorization("Basic bHVraWphOnNhbGFzYW5h")
        status = 500
        body = "{}"
        assertEquals(false, refresh(provider))
        assertEquals("Basic bHVraWphOnNhbGFzYW5h", requests.single().first)
        assertEquals(IssueAccess.NO_ACCESS, provider.accessToProduct("joroistenlehti"))

        // An expired JWT is not handed out: a new one is asked for from the worker.
        status = 200
        body = """{"token":"${jwt(System.currentTimeMillis() / 1000 - 60, "joroistenlehti")}"}"""
        assertTrue(refresh(provider))
        var handedOut: String? = null
        provider.provideValidJwt(null) { jwt, _ -> handedOut = jwt }
        assertNull(handedOut)
        val deadline = System.currentTimeMillis() + 15_000
        while (requests.size < 3 && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(3, requests.size)
    }
}
