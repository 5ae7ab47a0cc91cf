/*
 * Enum singleton that turns known English login labels into localized strings. The constructor
 * maps each label to a string resource id and captures the LocaleContext once. getResourceString
 * then looks the label up and reads the resource through that context.
 */
package fi.selbenix.maggio.library.util;

import fi.joroistenlehti.R;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;

import java.util.HashMap;
import java.util.Map;

public enum UiStringMapper {
    INSTANCE;

    private final LocaleContext mLocaleContext;
    private final Map<String, Integer> mStringMap = new HashMap<>();

    /**
     * Runs once, when INSTANCE is first used, so this LocaleContext is kept for the life of the
     * enum.
     */
    UiStringMapper() {
        mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
        // Keys match exactly, so both capitalizations of the sign-in label are listed.
        mStringMap.put("Sign In", R.string.ui_login_sign_in);
        mStringMap.put("Sign in", R.string.ui_login_sign_in);
        mStringMap.put("Email", R.string.ui_login_email);
        mStringMap.put("Username", R.string.ui_login_username);
        mStringMap.put("Password", R.string.ui_login_password);
        mStringMap.put("Reset password", R.string.ui_login_reset_password);
        mStringMap.put("Activate", R.string.ui_login_activate);
        mStringMap.put("Subscriber number", R.string.ui_login_subscriber_number);
        mStringMap.put("Postal code", R.string.ui_login_postal_code);
        mStringMap.put("Continue", R.string.ui_login_continue);
        mStringMap.put("Forgot email", R.string.ui_login_forgot_email);
        mStringMap.put("To download the issue below", R.string.ui_login_download_issue);
        mStringMap.put("Activate your subscriber account", R.string.ui_login_activate_account);
        mStringMap.put("Did you forget your password?", R.string.ui_login_forget_password);
        mStringMap.put("Fill in your email in the field below", R.string.ui_login_fill_in_email);
        mStringMap.put("Type in your subscriber details below", R.string.ui_login_subscriber_details);
    }

    public String getResourceString(String defaultString) {
        if (defaultString == null) {
            return null;
        }

        try {
            // For an unmapped label, get returns null and unboxing it to int throws
            // NullPointerException. The catch turns that, and any getString failure, into
            // returning the label unchanged: "Log out" comes back as "Log out".
            int langStringId = mStringMap.get(defaultString);
            return mLocaleContext.getString(langStringId);
        } catch (Exception e) {
            return defaultString;
        }
    }
}
