package fi.selbenix.common.analytics;

import android.content.Context;

import org.json.JSONObject;

import java.util.Map;

/**
 * One analytics destination. It is created, then gets the app's events, the signed-in state,
 * global and external attributes, and the session start, resume and end.
 */
public interface LibraryEventLogger {
    /**
     * Called once, before any of the other methods.
     */
    void onCreate(Context context);

    void onEvent(Event event);

    void setSignedIn(boolean signedIn);

    void setGlobalAttributes(JSONObject attributes);

    /**
     * External attributes are added as a map and removed one key at a time.
     */
    void addExternalAttributes(Map<String, Object> attributes);

    void removeExternalAttribute(String key);

    void startSession();

    void resumeSession();

    void endSession();
}
