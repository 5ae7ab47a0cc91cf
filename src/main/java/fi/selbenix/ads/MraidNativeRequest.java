/*
 * Builds one in-memory download from the payload, queues it on the shared queue and answers the
 * completion once with JSON object text. Bad input, meaning no usable URL or an unknown method,
 * answers at once with status 0 and queues nothing. Otherwise the download listener answers when
 * the queue finishes.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes an HTTP request on behalf of ad JavaScript (richie.nativeRequest). The payload gives "url",
 * and optionally "method", "headers" (an object) and "body" (a string). The result handed to the
 * completion is a JSON object, usable as a JavaScript expression: "status", "headers" and "body",
 * or "error" when the request could not be made.
 */
class MraidNativeRequest {
    public interface Completion {
        void onResult(String result);
    }

    private final IUrlDownloadQueue mDownloadQueue;

    public MraidNativeRequest(IUrlDownloadQueue downloadQueue) {
        mDownloadQueue = downloadQueue;
    }

    public void handleNativeRequest(JSONObject payload, Completion completion) {
        final URL url = URLDownload.getUrlFromString(payload.optString("url"));
        if (url == null) {
            completion.onResult(errorResult(0, "Invalid URL"));
            return;
        }
        final URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        try {
            // Upper-casing with Locale.US makes "post" match POST whatever the device locale. An
            // absent method means GET. A name that is no RequestMethod constant makes valueOf
            // throw, so the download made above is dropped without being queued.
            download.setRequestMethod(URLDownload.RequestMethod.valueOf(payload.optString("method", "GET").toUpperCase(Locale.US)));
        } catch (IllegalArgumentException e) {
            completion.onResult(errorResult(0, "Unsupported method"));
            return;
        }
        JSONObject headers = payload.optJSONObject("headers");
        if (headers != null) {
            Iterator<String> names = headers.keys();
            while (names.hasNext()) {
                String name = names.next();
                // optString turns non-string values into text, so a header value of 5 is sent as
                // "5".
                download.setRequestHeader(name, headers.optString(name));
            }
        }
        // A JSON null body counts as absent; any other value is sent as its UTF-8 bytes, so "é"
        // uploads two bytes.
        if (payload.has("body") && !payload.isNull("body")) {
            download.setBytesToUpload(payload.optString("body").getBytes(StandardCharsets.UTF_8));
            if (download.getRequestHeader("Content-Type") != null) {
                download.setContentType(download.getRequestHeader("Content-Type"));
            }
        }
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload d, boolean success, Exception exception) {
                // Failure with status 0 means no HTTP response came back; a failure that did get a
                // status, e.g. 404, still reports its status, headers and body.
                if (!success && d.getHttpStatusCode() == 0) {
                    completion.onResult(errorResult(0, exception != null ? exception.toString() : "Request failed"));
                    return;
                }
                completion.onResult(responseResult(d));
            }
        });
        mDownloadQueue.queueDownload(download);
    }

    private static String responseResult(URLDownload download) {
        try {
            JSONObject result = new JSONObject();
            result.put("status", download.getHttpStatusCode());
            JSONObject headers = new JSONObject();
            Map<String, String> responseHeaders = download.getResponseHeaders();
            if (responseHeaders != null) {
                for (Map.Entry<String, String> header : responseHeaders.entrySet()) {
                    // A null name can't be a JSONObject key, so such entries are dropped.
                    if (header.getKey() != null) {
                        headers.put(header.getKey(), header.getValue());
                    }
                }
            }
            result.put("headers", headers);
            String body = download.getResponseAsUTF8String();
            // A missing body is written as JSON null, so the "body" key is always present.
            result.put("body", body != null ? body : JSONObject.NULL);
            return result.toString();
        } catch (JSONException e) {
            Log.error(e);
            return errorResult(download.getHttpStatusCode(), e.toString());
        }
    }

    private static String errorResult(int status, String error) {
        // Built by hand so this fallback can't itself throw JSONException; quote escapes the text,
        // e.g. a quote mark inside the error becomes \".
        return "{\"status\":" + status + ",\"error\":" + JSONObject.quote(error) + "}";
    }
}
