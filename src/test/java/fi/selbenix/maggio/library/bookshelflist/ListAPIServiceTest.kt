package fi.selbenix.maggio.library.bookshelflist

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.editions.internal.entitlements.JwtProvider
import fi.selbenix.maggio.library.news.idleUntil
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.util.AppdataNetworkingPrivateApi
import fi.selbenix.rxjava.Observable
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ListAPIServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val listApi = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** A signed-in user's token, as the entitlements worker hands it to the list API. */
    private val signedIn = object : JwtProvider {
        override val jwt = "token"
        override val jwtObservable: Observable<Optional<String>> = Observable.just(Optional(jwt))
        override fun provideValidJwt(correlationId: UUID?, callback: (jwt: String?, error: JwtProvider.Exception?) -> Unit) = callback(jwt, null)
        override fun jwtHasExpiredOrIsInvalid() {}
        override fun jwtDoesNotProvideEntitlements(correlationId: UUID?) {}
    }

    /** Android's handler of uncaught errors ends the app; here they are kept for the test to see. */
    private val uncaught = CopyOnWriteArrayList<Throwable>()
    private val jvmHandler = Thread.getDefaultUncaughtExceptionHandler()

    @Before
    fun keepUncaughtErrors() {
        Thread.setDefaultUncaughtExceptionHandler { _, error -> uncaught.add(error) }
    }

    @After
    fun stopServer() {
        listApi.stop(0)
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler)
    }

    /** The list API answers with one saved article; the service is joined as MaggioStandaloneApp.configureSavedArticles joins it, with no cache file yet. */
    private fun listServiceWithOneSavedArticle(): ListAPIService {
        listApi.createContext("/lists") { exchange ->
            val bytes = """{"data": {"saved-articles": [{"id": "joroistenlehti-1001", "addedAt": "2026-12-14T08:00:00Z"}]}}""".toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        listApi.start()
        val gson = Gson()
        val parser = ListAPIParser(gson)
        val networking = URLSingleFactory.make(AppdataNetworkingPrivateApi.createAppdataNetworking(app))
        return ListAPIService("saved-articles", 10,
            ListAPINetworking(ListAPI("http://127.0.0.1:${listApi.address.port}/lists", gson, signedIn), networking, parser),
            parser, ListAPICache(File(app.filesDir, "list_api_saved-articles.json")))
    }

    @Test
    fun aFirstStartWithoutCacheLoadsTheListFromTheListApi() {
        val service = SavedArticlesService(listServiceWithOneSavedArticle(), app)

        service.update()
        idleUntil { service.articles.value == setOf("joroistenlehti-1001") }
        assertEquals(listOf<Throwable>(), uncaught)
    }

    @Test
    fun aPendingAddLeavesTheOldStateAsItWasAndKeepsTheConfirmedItems() {
        val service = listServiceWithOneSavedArticle()
        service.update()
        idleUntil { service.getState().items.isNotEmpty() }

        val updates = mutableListOf<Event.StateUpdate>()
        service.events.subscribe { if (it is Event.StateUpdate) updates.add(it) }
        service.add("joroistenlehti-1002")
        // The add's own update: the old state has no pending operation, and the confirmed item stays beside the new one.
        assertEquals(0, updates[0].old.operations.size)
        assertEquals(1, updates[0].new.operations.size)
        assertEquals(setOf("joroistenlehti-1001", "joroistenlehti-1002"), updates[0].new.computedItems.map { it.id }.toSet())
    }

    @Test
    fun anAddThatCannotReachTheListApiIsNoLongerPending() {
        val service = listServiceWithOneSavedArticle()
        service.update()
        idleUntil { service.getState().items.isNotEmpty() }

        listApi.stop(0)
        service.add("joroistenlehti-1002")
        // The failed add no longer counts toward the limit of pending operations, nor shows as saved.
        idleUntil { service.getState().operations.isEmpty() }
        assertEquals(setOf("joroistenlehti-1001"), service.getState().computedItems.map { it.id }.toSet())
    }
}
