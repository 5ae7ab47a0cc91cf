/*
 * Holds an alert definition read through Gson, with a list of buttons, and converts its textual
 * nag type into one of two int constants.
 */
package fi.selbenix.editions.internal.model;

import androidx.annotation.IntDef;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AlertConfiguration {
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NAG_TYPE_ALWAYS, NAG_TYPE_ONCE})
    public @interface NagType {
    }

    public static final int NAG_TYPE_ALWAYS = 0;
    public static final int NAG_TYPE_ONCE = 1;

    public static class Button {
        public String title;
        @SerializedName("actionURL")
        public String actionUrl;
    }

    public String identifier;
    public String title;
    @SerializedName("nag_type")
    public String nagType;
    public Button[] buttons;

    @NagType
    public int getNagType() {
        // Calling equals on the literal means a null nagType falls through to the warning instead
        // of throwing.
        if ("always".equals(nagType)) {
            return NAG_TYPE_ALWAYS;
        } else if ("once".equals(nagType)) {
            return NAG_TYPE_ONCE;
        } else {
            // Any other value, including null, is logged and treated as NAG_TYPE_ONCE.
            Log.warn("Invalid nag type '" + nagType + "'.");
            return NAG_TYPE_ONCE;
        }
    }
}
