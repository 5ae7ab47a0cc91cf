/*
 * Sends one analytics event through HttpEventLogger to a local server and checks what arrives. The
 * config, read with the app's Gson type adapters, holds templates for URL, headers and JSON body.
 * Bound consent parameters choose between two values. Attributes whose consent key has not been
 * given render as absent. A second test feeds the consent page's "decline everything" answer into
 * a real consent object and checks that a bound parameter then takes its no-consent value.
 */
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
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import fi.selbenix.maggio.library.ui.MraidConsentListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HttpEventLoggerTest {
    /**
     * Every request gets 204 with no body; the tests only inspect what was sent.
     */
    private val server = LocalHttpServer { it.respond(204, null) }

    @After
    fun tearDown() = server.stop()

    /**
     * A stub that grants only the "stats" key and reports "stats" as the consent string.
     */
    private val consent = object : PrivacyPolicyConsentInterface {
        override fun hasPrivacyConsentForKey(key: String) = key == "stats"
        override fun getIabString() = "iab"
        override fun getUsString() = "us"
        override fun getAcceptedKeys() = listOf("stats")
        override fun getAnalyticsPrivacyPolicyConsentString() = "stats"
        override fun addListener(listener: PrivacyPolicyConsentListener) {}
    }

    /**
     * Builds the logger from the given config, marks the user signed in and logs the event. It
     * then runs the main looper until a request arrives; single fails unless exactly one request
     * arrived.
     */
    private fun post(config: String, consent: PrivacyPolicyConsentInterface, event: Event): LocalHttpServer.Received {
        val configuration = GsonBuilder().apply { registerTypeAdapters(this) }.create()
            .fromJson(config, HttpAnalyticsConfiguration::class.java)
        val app = RuntimeEnvironment.getApplication()
        val logger = HttpEventLogger(configuration, "ad-id", false, null, URLDownloadQueue("analytics", app), "TestAgent/1", { consent }, null)
        logger.onCreate(app)
        logger.setSignedIn(true)
        logger.onEvent(event)
        awaitOnMainLooper { server.received.isNotEmpty() }
        return server.received.single()
    }

    @Test
    fun rendersTheConfiguredEventAndPostsIt() {
        val config = """{
          "bound_parameters": [{"type": "consent", "parameter": "Tracking",
            "value": {"consent_key": "stats", "if_consent_given": "full", "if_consent_not_given": "none"}}],
          "attributes_requiring_privacy_policy_consent_keys": [
            {"required_privacy_policy_consent_key": "ads", "attributes": ["AdvertisingIdentifier"]}],
          "events": {"Did open issue": [{"method": "POST", "url": "${server.url("/events/{{BundleID}}?issue={{IssueName}}&ad={{AdvertisingIdentifier}}")}",
            "headers": {"X-Consent": "{{PrivacyPolicyConsentString}}"},
            "body_json": "{\"issue\": \"{{IssueName}}\", \"tracking\": {{Tracking}}, \"ad\": \"{{#AdvertisingIdentifier}}{{.}}{{/AdvertisingIdentifier}}\", \"adId\": {{AdvertisingIdentifier}}, \"signedIn\": {{UserIsSignedIn}}}"}]}}"""
        // The advertising identifier lacks its consent ("ads"), so the templates that name it render without it.
        val request = post(config, consent, Event.create("Did open issue").withAttribute("IssueName", "Issue \"1\""))
        assertEquals("POST", request.method)
        // BundleID becomes the app's package name. The space and quotes in the issue name are
        // percent-encoded. The advertising identifier renders as empty because "ads" is not
        // granted.
        assertEquals("/events/${RuntimeEnvironment.getApplication().packageName}?issue=Issue%20%221%22&ad=", request.uri)
        assertEquals("stats", request.headers.getFirst("X-Consent"))
        assertEquals("TestAgent/1", request.headers.getFirst("User-Agent"))
        // User-Agent comes from the value passed to the logger, and Content-Type follows from the
        // template using body_json.
        assertEquals("application/json", request.headers.getFirst("Content-Type"))
        val body = JSONObject(String(request.body))
        assertEquals("Issue \"1\"", body.getString("issue"))
        // {{Tracking}} sits unquoted in the template yet the body still parses, so the bound value
        // is rendered as a JSON string, here "full" since "stats" is granted.
        assertEquals("full", body.getString("tracking"))
        assertEquals("", body.getString("ad"))
        // The section {{#AdvertisingIdentifier}} renders empty inside its quotes, while the bare
        // unquoted tag renders as JSON null, which keeps the body parseable.
        assertTrue(body.isNull("adId"))
        assertEquals(true, body.getBoolean("signedIn"))
    }

    /** The consent page's answer when the user declines every choice: no key, so no consent, "richie" included. */
    @Test
    fun decliningEveryPrivacyChoiceIsNoConsent() {
        val consent = PrivacyPolicyConsent(RuntimeEnvironment.getApplication().getSharedPreferences("consent", 0), 1, emptyList(), false)
        // The consent object is created with no keys, and the consent page's answer then leaves it
        // with none.
        MraidConsentListener(consent) {}.onSetConsent("""{"consent": {"iabTcString": "", "iabUsString": "", "keys": []}}""")
        assertEquals(emptyList<String>(), consent.acceptedKeys)

        val config = """{"bound_parameters": [{"type": "consent", "parameter": "Tracking",
            "value": {"consent_key": "richie", "if_consent_given": "full", "if_consent_not_given": "none"}}],
          "events": {"Did open issue": [{"method": "POST", "url": "${server.url("/events")}", "body_json": "{\"tracking\": {{Tracking}}}"}]}}"""
        val request = post(config, consent, Event.create("Did open issue"))
        // The bound parameter takes its if_consent_not_given value.
        assertEquals("none", JSONObject(String(request.body)).getString("tracking"))
    }
}
