package fi.selbenix.common.analytics.http

import android.app.Application
import com.google.gson.GsonBuilder
import fi.selbenix.common.LocalHttpServer
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.appconfig.n3k.registerTypeAdapters
import fi.selbenix.common.awaitOnMainLooper
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.respond
import fi.selbenix.common.urldownload.URLDownloadQueue
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HttpEventLoggerTest {
    private val server = LocalHttpServer { it.respond(204, null) }

    @After
    fun tearDown() = server.stop()

    private val consent = object : PrivacyPolicyConsentInterface {
        override fun hasPrivacyConsentForKey(key: String) = key == "stats"
        override fun getIabString() = "iab"
        override fun getUsString() = "us"
        override fun getAcceptedKeys() = listOf("stats")
        override fun getAnalyticsPrivacyPolicyConsentString() = "stats"
        override fun addListener(listener: PrivacyPolicyConsentListener) {}
    }

    @Test
    fun rendersTheConfiguredEventAndPostsIt() {
        val config = """{
          "bound_parameters": [{"type": "consent", "parameter": "Tracking",
            "value": {"consent_key": "stats", "if_consent_given": "full", "if_consent_not_given": "none"}}],
          "attributes_requiring_privacy_policy_consent_keys": [
            {"required_privacy_policy_consent_key": "ads", "attributes": ["AdvertisingIdentifier"]}],
          "events": {"Did open issue": [{"method": "POST", "url": "${server.url("/events/{{BundleID}}?issue={{IssueName}}")}",
            "headers": {"X-Consent": "{{PrivacyPolicyConsentString}}"},
            "body_json": "{\"issue\": \"{{IssueName}}\", \"tracking\": {{Tracking}}, \"ad\": \"{{#AdvertisingIdentifier}}{{.}}{{/AdvertisingIdentifier}}\", \"signedIn\": {{UserIsSignedIn}}}"}]}}"""
        val configuration = GsonBuilder().apply { registerTypeAdapters(this) }.create()
            .fromJson(config, HttpAnalyticsConfiguration::class.java)
        val app = RuntimeEnvironment.getApplication()
        val queue = URLDownloadQueue("analytics", app)
        val logger = HttpEventLogger(configuration, "ad-id", false, null, queue, "TestAgent/1", { consent }, null)
        logger.onCreate(app)
        logger.setSignedIn(true)

        logger.onEvent(Event.create("Did open issue").withAttribute("IssueName", "Issue \"1\""))
        awaitOnMainLooper { server.received.isNotEmpty() }

        val request = server.received.single()
        assertEquals("POST", request.method)
        assertEquals("/events/${app.packageName}?issue=Issue%20%221%22", request.uri)
        assertEquals("stats", request.headers.getFirst("X-Consent"))
        assertEquals("TestAgent/1", request.headers.getFirst("User-Agent"))
        assertEquals("application/json", request.headers.getFirst("Content-Type"))
        val body = JSONObject(String(request.body))
        assertEquals("Issue \"1\"", body.getString("issue"))
        assertEquals("full", body.getString("tracking"))
        assertEquals("", body.getString("ad"))
        assertEquals(true, body.getBoolean("signedIn"))
    }
}
