/*
 * Turns an HTTP analytics event into request body bytes according to its output mode. TEXT and
 * JSON render the event's template through the shared mustache renderer, with the flag true only
 * for JSON. FORM joins the body parameters, each value rendered and then percent-encoded, into
 * key=value pairs. The resulting string becomes UTF-8 bytes.
 */
package fi.selbenix.common.analytics.http;

import android.net.Uri;

import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * Class for rendering http event body.
 */
class HttpEventBodyRenderer {
    private static String renderBody(HttpAnalyticsEvent event,
                                     HashMap<String, Object> eventContext) {
        String body = "";
        boolean isFirst = true;
        for (String key : event.getBodyParameters().keySet()) {
            String valueTemplate = renderValue(event.getBodyParameters(), eventContext, key);

            // You'll probably want to percent-encode values, technically this should be done by
            // the user provided mustache.
            String value = Uri.encode(valueTemplate);

            // The "&" separator goes only between pairs, so parameters a→x and b→y yield
            // "a=x&b=y"; keys are appended without encoding.
            String prefix = !isFirst ? "&" : "";
            body = body + prefix + key + "=" + value;
            isFirst = false;
        }
        return body;
    }

    static public byte[] renderEventBody(HttpAnalyticsEvent event,
                                         HashMap<String, Object> eventContext) {
        String bodyString = null;
        if (event.getOutputMode() == HttpAnalyticsEvent.OutputMode.TEXT) {
            bodyString = HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(event.getBody(),
                    eventContext, false);
        } else if (event.getOutputMode() == HttpAnalyticsEvent.OutputMode.JSON) {
            bodyString = HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(event.getBodyJson(),
                    eventContext, true);
        } else if (event.getOutputMode() == HttpAnalyticsEvent.OutputMode.FORM) {
            bodyString = renderBody(event, eventContext);
        }

        // Stays null when the output mode matches none of the three branches.
        byte[] bodyData = bodyString != null ? bodyString.getBytes(Charset.forName("UTF-8")) : null;
        return bodyData;
    }

    private static String renderValue(HashMap<String, String> bodyParameters, HashMap<String, Object> eventContext, String key) {
        String valueTemplate = bodyParameters.get(key);
        return HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(valueTemplate, eventContext, false);
    }
}
