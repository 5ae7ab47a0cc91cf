/*
 * Turns JSON notifications from ad content into analytics events and hands them to an
 * IAnalyticsLogger. processAnalyticsEvent drops any notification without an adIdentifier, then
 * picks the event name from notificationType: custom script events get a name path prefixed with
 * "script", the open-URL notification is renamed "click", and any other type is used as its own
 * name. Both paths build the event body through createEventInfo, stamp it with the current time
 * and pass it on; a JSON error is logged and that notification produces no event.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsMraidEventProcessor {

    public static final String NAME_KEY = "name";
    public static final String PARAMETERS_KEY = "parameters";
    public static final String AD_IDENTIFIER_KEY = "adIdentifier";

    private final IAnalyticsLogger mAnalyticsUploader;

    public AnalyticsMraidEventProcessor(final IAnalyticsLogger analyticsUploader) {
        mAnalyticsUploader = analyticsUploader;
    }

    /**
     * Copies only adIdentifier, duration and url from the notification into the parameters object,
     * and leaves the parameters key out when none is present; for example a notification carrying
     * only adIdentifier "a1" with name ["click"] yields
     * {"name":["click"],"parameters":{"adIdentifier":"a1"}}.
     */
    private JSONObject createEventInfo(final JSONObject recordingParameters, final JSONArray nameJson) throws JSONException {
        JSONObject eventInfo = new JSONObject();
        eventInfo.put(NAME_KEY, nameJson);

        JSONObject eventParameters = new JSONObject();
        if (recordingParameters.has(AD_IDENTIFIER_KEY)) {
            eventParameters.put(AD_IDENTIFIER_KEY, recordingParameters.getString(AD_IDENTIFIER_KEY));
        }
        if (recordingParameters.has("duration")) {
            eventParameters.put("duration", recordingParameters.getDouble("duration"));
        }

        if (recordingParameters.has("url")) {
            eventParameters.put("url", recordingParameters.getString("url"));
        }

        if (eventParameters.length() > 0) {
            eventInfo.put(PARAMETERS_KEY, eventParameters);
        }

        return eventInfo;
    }

    private void processAnalyticsNotification(final JSONObject jsonObject, final String eventName) {
        try {
            JSONArray nameJson = new JSONArray();
            nameJson.put(eventName);

            final JSONObject eventInfo = createEventInfo(jsonObject, nameJson);
            mAnalyticsUploader.addAnalyticsEvent(Event.createEventWithCurrentTimestamp(eventInfo));
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    private void processCustomAnalyticsNotification(final JSONObject jsonObject) {
        try {
            // Payload key is a hint that the library has been invoked with a custom event.
            if (!jsonObject.has("payload")) {
                return;
            }

            final JSONObject payload = jsonObject.getJSONObject("payload");
            // A payload without event_name_path, or with a non-array value there, throws into the
            // catch below, so the event is logged and dropped.
            final JSONArray eventNames = payload.getJSONArray("event_name_path");

            JSONArray nameJson = new JSONArray();
            // Custom events need to have the "script" namespace added.
            nameJson.put(0, "script");
            for (int i = 0; i < eventNames.length(); i++) {
                nameJson.put(eventNames.get(i));
            }

            final JSONObject eventInfo = createEventInfo(jsonObject, nameJson);
            mAnalyticsUploader.addAnalyticsEvent(Event.createEventWithCurrentTimestamp(eventInfo));
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    public void processAnalyticsEvent(final JSONObject jsonObject) {
        if (!jsonObject.has(AD_IDENTIFIER_KEY)) {
            Log.debug("Event does not have ad identifier, ignoring.");
            return;
        }

        try {
            // A missing notificationType makes getString throw, which lands in the catch below, so
            // nothing is recorded.
            final String notificationType = jsonObject.getString("notificationType");
            Log.debug("Received notification of type: " + notificationType);

            switch (notificationType) {
                case "richie.analyticsevent":
                    // Special case. Do some extra processing for the name data.
                    processCustomAnalyticsNotification(jsonObject);
                    break;
                case "fi.selbenix.openUrlNotification":
                    // Special case. Send this with the "click" event name.
                    processAnalyticsNotification(jsonObject, "click");
                    break;
                default:
                    processAnalyticsNotification(jsonObject, notificationType);
                    break;
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }
}
