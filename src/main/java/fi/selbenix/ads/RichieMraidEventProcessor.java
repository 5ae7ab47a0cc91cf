/*
 * Routes messages from ad web content by base name, such as mraid.open, to handlers that log
 * analytics, open URLs or videos, read and write a shared key-value store, or notify the host app.
 * handleEventMessage parses the JSON message, tags it with the ad identifier and pulls out an
 * optional payload object before switching on the base. The host hooks (app events, URL
 * interceptor, callback handler) are optional and set after construction; while one is unset, the
 * actions that need it are skipped. Replies to the web content are built as
 * richie.sdk.executeCallback JavaScript commands and passed to the callback handler.
 */
package fi.selbenix.ads;

import android.content.Context;

import fi.selbenix.common.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RichieMraidEventProcessor {
    public static final String RICHIE_ANALYTICS_EVENT = "richie.analyticsevent";
    public static final String RICHIE_OPEN_URL        = "fi.selbenix.openUrlNotification";

    public static final String NOTIFICATION_TYPE_KEY  = "notificationType";
    public static final String SUBMIT_FORM_EVENT_KEY  = "form";
    public static final String IMPRESSION_KEY         = "impression";
    private static final String DATA_KEY              = "data";
    public static final String PAYLOAD_KEY            = "payload";
    public static final String URL_KEY                = "url";
    public static final String TARGET_KEY             = "target";
    public static final String DURATION_KEY           = "duration";

    /**
     * Optional hooks, null until the matching setter is called; handlers that need one return
     * early while it is null.
     */
    private AppEvents mAppEvents;
    private UrlInterceptor mUrlInterceptor;
    private CallbackHandler mCallbackHandler;

    /**
     * Null when no analytics logger was given, in which case sendEventToAnalytics drops every
     * event.
     */
    private final AnalyticsMraidEventProcessor mAnalyticsMraidEventProcessor;
    private final KeyValueStore mGlobalParametersStore;
    private final MraidNativeRequest mMraidNativeRequest;

    public RichieMraidEventProcessor(IAnalyticsLogger analyticsLogger, KeyValueStore globalParametersStore, MraidNativeRequest mraidNativeRequest) {
        if (analyticsLogger != null) {
            mAnalyticsMraidEventProcessor = new AnalyticsMraidEventProcessor(analyticsLogger);
        } else {
            mAnalyticsMraidEventProcessor = null;
        }
        mGlobalParametersStore = globalParametersStore;
        mMraidNativeRequest = mraidNativeRequest;
    }

    /**
     * A notificationType already in the message is kept; only a missing one defaults to the
     * analytics event name.
     */
    private void handleAnalyticsEvent(JSONObject jsonObject) {
        try {
            if (!jsonObject.has(NOTIFICATION_TYPE_KEY)) {
                jsonObject.put(NOTIFICATION_TYPE_KEY, RICHIE_ANALYTICS_EVENT);
            }

            sendEventToAnalytics(jsonObject);
        } catch (Exception e) {
            Log.warn(e.toString());
        }
    }

    private void handleEnableSwipingInContainer(boolean isSwipingEnabled) {
        if (mAppEvents != null) {
            mAppEvents.setSwipingEnabled(isSwipingEnabled);
        }
    }

    /**
     * Needs a payload with "key", a top-level requestIdentifier and a callback handler; if any of
     * these is missing, no callback is sent and the web side gets no reply.
     */
    private void handleGetGlobalPersistedParameter(JSONObject jsonObject, JSONObject payload) {
        if (payload == null || mCallbackHandler == null) {
            return;
        }

        int requestIdentifier;
        String key;
        try {
            key = payload.getString("key");
            requestIdentifier = jsonObject.getInt("requestIdentifier");
        } catch (JSONException e) {
            Log.error(e);
            return;
        }

        String value = mGlobalParametersStore.get(key);

        // A stored value becomes a JSON string, and a missing one becomes the literal null; e.g.
        // value abc under request 7 yields richie.sdk.executeCallback(7, "{\"value\":\"abc\"}"),
        // and no value yields {"value":null} inside the quotes.
        String quotedValue = "null";
        if (value != null) {
            quotedValue = JSONObject.quote(value);
        }

        // the JSON response is passed to the callback as an escaped JavaScript string literal
        String responseJSONString = JSONObject.quote(String.format(Locale.US, "{\"value\":%s}", quotedValue));

        String callbackCommand = "richie.sdk.executeCallback(" + requestIdentifier + ", " + responseJSONString + ")";
        mCallbackHandler.onCallback(callbackCommand);
    }

    private void handleNativeRequest(JSONObject jsonObject, JSONObject payload) {
        if (payload == null || mCallbackHandler == null) {
            return;
        }

        int requestIdentifier;
        try {
            requestIdentifier = jsonObject.getInt("requestIdentifier");
        } catch (JSONException e) {
            Log.error(e);
            return;
        }

        // The result is spliced into the command unquoted, so the request handler must supply a
        // valid JavaScript expression; mCallbackHandler is read from the field when the result is
        // delivered.
        mMraidNativeRequest.handleNativeRequest(payload, result -> {
            String callbackCommand = "richie.sdk.executeCallback(" + requestIdentifier + ", " + result + ")";
            mCallbackHandler.onCallback(callbackCommand);
        });
    }

    private void handleOpenUrl(Context context, JSONObject jsonObject, JSONObject payload) {
        try {
            String url = "";
            String target = null;

            if (payload != null) {
                url = payload.getString(RichieMraidEventProcessor.URL_KEY);
                if (payload.has(TARGET_KEY)) {
                    target = payload.getString(TARGET_KEY);
                }

                // The interceptor is asked only when a payload exists and the target is not
                // "browser"; if it says to skip, the method returns before any analytics or
                // opening.
                if (mUrlInterceptor != null && !"browser".equals(target)) {
                    if (mUrlInterceptor.shouldSkipOpeningUrl(url)) {
                        return;
                    }
                }
            }

            // The type is set even without a payload, but in that case nothing is sent or opened.
            jsonObject.put(NOTIFICATION_TYPE_KEY, RICHIE_OPEN_URL);
            if (payload != null) {
                // The URL is copied to the top level of the message so the analytics event carries
                // it.
                jsonObject.put(URL_KEY, url);

                sendEventToAnalytics(jsonObject);

                MraidSystemEvents.openUrl(url, target, context);
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    private void handlePlayVideo(Context context, JSONObject jsonObject, JSONObject payload) {
        try {
            // The analytics event is sent before playback, even when there is no payload; the
            // video URL comes from the payload's "data" field.
            jsonObject.put(NOTIFICATION_TYPE_KEY, "playvideo");

            sendEventToAnalytics(jsonObject);

            if (payload != null) {
                String playVideoUrl = payload.getString(DATA_KEY);

                MraidSystemEvents.playVideo(playVideoUrl, context);
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    private void handleSetGlobalPersistedParameter(JSONObject payload) {
        if (payload == null) {
            return;
        }

        try {
            String key = payload.getString("key");

            // isNull is true both for a JSON null and for a missing "value", and either case
            // stores null for the key; max-age, when present, is passed through as a double.
            if (!payload.isNull("value")) {
                String value = payload.getString("value");

                if (payload.has("max-age")) {
                    double maxAge = payload.getDouble("max-age");
                    mGlobalParametersStore.set(key, value, maxAge);
                } else {
                    mGlobalParametersStore.set(key, value);
                }
            } else {
                mGlobalParametersStore.set(key, null);
            }
        } catch (JSONException e) {
            Log.error(e);
        }
    }

    private void handleSignIn() {
        if (mAppEvents != null) {
            mAppEvents.openSignIn();
        }
    }

    private void handleSubmitForm(JSONObject jsonObject) {
        try {
            jsonObject.put(NOTIFICATION_TYPE_KEY, SUBMIT_FORM_EVENT_KEY);
            sendEventToAnalytics(jsonObject);
        } catch (Exception e) {
            Log.warn(e.toString());
        }
    }

    private void sendEventToAnalytics(JSONObject jsonObject) {
        if (mAnalyticsMraidEventProcessor == null) {
            return;
        }

        mAnalyticsMraidEventProcessor.processAnalyticsEvent(jsonObject);
    }

    public void handleEventMessage(String base, String message, String callbackID, String adIdentifier, Context context) {
        Log.debug("Base: " + base);
        Log.debug("Parameters: " + message);
        Log.debug("Callback: " + callbackID);

        JSONObject jsonObject = null;
        JSONObject payload = null;

        // An unparseable message is logged and dropped before any handler runs; a given
        // adIdentifier overwrites any adIdentifier field already in the message.
        try {
            jsonObject = new JSONObject(message);
            if (adIdentifier != null) {
                jsonObject.put("adIdentifier", adIdentifier);
            }

            // A payload whose value is not an object throws here and drops the whole message.
            if (jsonObject.has("payload")) {
                payload = jsonObject.getJSONObject("payload");
            }
        } catch (Exception e) {
            Log.error(e.toString());
            return;
        }

        switch (base) {
            case "mraid.open":
                handleOpenUrl(context, jsonObject, payload);
                break;
            case "richie.submitForm":
                handleSubmitForm(jsonObject);
                break;
            case "mraid.playVideo":
                handlePlayVideo(context, jsonObject, payload);
                break;
            case RICHIE_ANALYTICS_EVENT:
                handleAnalyticsEvent(jsonObject);
                break;
            case "richie.enableSwipingInContainer":
                handleEnableSwipingInContainer(true);
                break;
            case "richie.disableSwipingInContainer":
                handleEnableSwipingInContainer(false);
                break;
            case "richie.getGlobalPersistedParameter":
                handleGetGlobalPersistedParameter(jsonObject, payload);
                break;
            case "richie.setGlobalPersistedParameter":
                handleSetGlobalPersistedParameter(payload);
                break;
            case "richie.setConsent":
                // The payload is forwarded as its JSON text.
                if (payload != null) {
                    handleSetContent(payload.toString());
                }
                break;
            case "richie.openSignIn":
                handleSignIn();
                break;
            case "richie.close":
                handleClose();
                break;
            case "richie.nativeRequest":
                handleNativeRequest(jsonObject, payload);
                break;
            default:
                // The default case does nothing. This is intentional.
                break;
        }
    }

    /**
     * Wraps the URL as a JSON payload, so a"b becomes {"payload":{"url":"a\"b"}}, and sends it
     * through the same mraid.open path, so interception and analytics apply to it too.
     */
    public void postMraidOpenUrl(String url, String adIdentifier, Context context) {
        String message = "{\"payload\":{\"url\":" + JSONObject.quote(url) + "}}";
        handleEventMessage("mraid.open", message, "", adIdentifier, context);
    }

    private void handleClose() {
        if (mAppEvents != null) {
            mAppEvents.onClose();
        }
    }

    private void handleSetContent(String description) {
        if (mAppEvents != null) {
            mAppEvents.onSetConsent(description);
        }
    }

    /**
     * Setters may be called at any time; later messages use the current value, and null turns the
     * related actions off.
     */
    public void setAppEvents(AppEvents appEvents) {
        mAppEvents = appEvents;
    }

    public void setUrlInterceptor(UrlInterceptor interceptor) {
        mUrlInterceptor = interceptor;
    }

    public void setCallbackHandler(CallbackHandler callbackHandler) {
        mCallbackHandler = callbackHandler;
    }

    public interface UrlInterceptor {
        boolean shouldSkipOpeningUrl(String url);
    }

    public interface CallbackHandler {
        void onCallback(String command);
    }

    public interface AppEvents {
        void setSwipingEnabled(boolean enabled);
        void openSignIn();
        void onClose();
        void onSetConsent(String description);
    }
}
