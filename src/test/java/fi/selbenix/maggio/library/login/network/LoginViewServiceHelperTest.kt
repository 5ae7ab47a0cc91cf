/*
 * Checks LoginViewServiceHelper's sign-in against StubServer, including what it stores in
 * UserProfile. setUp configures Kovenant, the networking, a fresh UserProfile,
 * DistributionServiceProvider and ProductAccessInformationProvider, then builds the helper on top
 * of them. The auth and server-name providers are lambdas, so they read the profile's current
 * values at request time. signIn blocks until the callback fires, and the assertions then look at
 * the result, the server's request log and the profile.
 */
package fi.selbenix.maggio.library.login.network

import android.app.Application
import android.os.Looper
import fi.selbenix.common.KovenantInitializer
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.UserTokenGateway
import fi.selbenix.maggio.library.login.network.AuthenticationResult.ResultType
import fi.selbenix.maggio.library.util.AppdataNetworkingPrivateApi
import fi.selbenix.stubserver.StubServer
import java.io.File
import java.nio.file.Files
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class LoginViewServiceHelperTest {
    private lateinit var server: StubServer
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var userProfile: UserProfile
    private lateinit var helper: LoginViewServiceHelper

    @Before
    fun setUp() {
        server = StubServer().start()
        KovenantInitializer.configureKovenant()
        val networking = AppdataNetworkingPrivateApi.createAppdataNetworking(app)
        userProfile = UserProfile.newInstance(app)
        // serverNameProvider supplies the path segment seen in the authenticate URL checked below.
        DistributionServiceProvider.configure(
            issuesEtagStore = userProfile.issuesEtagStore,
            authProvider = { userProfile.authorization ?: "" },
            serverNameProvider = { "joroistenlehti" },
            downloadQueue = networking,
            serviceEndpoint = "",
            editionsIssueListUrlProvider = { null }
        )
        ProductAccessInformationProvider.INSTANCE.configure(app)
        helper = LoginViewServiceHelper(networking, ProductAccessInformationProvider.INSTANCE, DistributionServiceProvider)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun signIn(user: String, password: String): AuthenticationResult {
        var result: AuthenticationResult? = null
        // The callback is delivered through the main looper, so it only runs while the loop below
        // idles it.
        helper.performAuthenticationRequest(user, password, userProfile) { result = it }
        // Waits at most 15 seconds; if no result arrives, result!! throws.
        val deadline = System.currentTimeMillis() + 15_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result!!
    }

    @Test
    fun signInSendsBasicAuthToDistAndStoresTheBearerToken() {
        val result = signIn("lukija@example.com", "salasana")

        assertEquals(ResultType.SUCCESS, result.resultType)
        // Exactly one request must reach /dist/, and its path carries the server name.
        val request = server.requests("/dist/").single()
        assertEquals("/dist/joroistenlehti/authenticate/", request.path)
        // Basic auth is "user:password" in standard Base64, with the "Basic " prefix.
        val basic = "Basic " + Base64.getEncoder().encodeToString("lukija@example.com:salasana".toByteArray())
        assertEquals(basic, request.header("Authorization"))
        // Takes the text between "maggio_bearer_token":" and the next quote in the raw response
        // body.
        val token = result.download.responseAsUTF8String.substringAfter("\"maggio_bearer_token\":\"").substringBefore('"')
        assertTrue(token.startsWith("stub-"))
        // The profile stores the token with a "MaggioBearer " prefix; UserTokenGateway.token
        // returns it without the prefix.
        assertEquals("MaggioBearer $token", userProfile.authorization)
        assertEquals("lukija@example.com", userProfile.userName)
        // The entitlements worker reads the same token back through the gateway.
        UserTokenGateway.configure(userProfile)
        assertEquals(token, UserTokenGateway.token)
    }

    @Test
    fun aWrongPasswordOrAServerErrorStoresNoAuthorization() {
        // A rejected password yields UNAUTHORIZED along with an error body.
        val wrong = signIn("lukija@example.com", "väärä")
        assertEquals(ResultType.UNAUTHORIZED, wrong.resultType)
        assertTrue(wrong.errorJson.contains("unauthorized"))

        // From here on every /dist/ request is answered with 500, which maps to ERROR.
        server.answer("/dist/", 500)
        assertEquals(ResultType.ERROR, signIn("lukija@example.com", "salasana").resultType)

        // Neither failure writes anything to the profile.
        assertFalse(userProfile.isAuthenticated)
        assertNull(userProfile.authorization)
        assertNull(userProfile.userName)
    }

    @Test
    fun credentialsWhoseBase64HasASlashSignInWithTheStandardAlphabet() {
        // "lukija@example.com:sala?" ends in "bGE/" in standard Base64 ("bGE_" in the URL-safe alphabet).
        val data = Files.createTempDirectory("users").toFile()
        File(data, "users.json").writeText("""[{"username": "lukija@example.com", "password": "sala?", "display_name": "Lukija"}]""")
        // StubServer takes its data folder when constructed, so the server is restarted on the
        // folder holding this users.json.
        server.stop()
        server = StubServer(data.toPath()).start()

        assertEquals(ResultType.SUCCESS, signIn("lukija@example.com", "sala?").resultType)
        val basic = "Basic " + Base64.getEncoder().encodeToString("lukija@example.com:sala?".toByteArray())
        // The header must use the standard alphabet, with "/" kept as is.
        assertEquals(basic, server.requests("/dist/").single().header("Authorization"))
        data.deleteRecursively()
    }

    @Test
    fun aProductAccessEntryWithoutATagStillSignsInAndIsNotKept() {
        // The product_access entry has a message but no tag.
        server.answer("/dist/", 200, """{"authenticated":true,"login_credentials_authorized":true,"maggio_bearer_token":"t","product_access":[{"message":"m"}]}""")

        assertEquals(ResultType.SUCCESS, signIn("lukija@example.com", "salasana").resultType)
        // An entry without a tag is dropped, so no product access information is kept.
        assertNull(ProductAccessInformationProvider.INSTANCE.productAccessInformation)
    }
}
