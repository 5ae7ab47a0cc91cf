/*
 * Models one entry of a login view as plain public fields, and getType maps the raw type string to
 * the Type enum on each call. getResourceId builds on getType to pick a button-title string
 * resource for the three basic kinds of item.
 */
package fi.selbenix.maggio.library.login.model;

import fi.joroistenlehti.R;

import java.util.Arrays;

public class LoginViewItem {
    public String title;
    public String subtitle;
    public String description;
    public LoginViewItemButton[] buttons;
    public LoginViewItemField[] fields;
    public String url;
    public String type;

    /**
     * Kinds of login item; INVALID is what both this class's getType and
     * LoginViewItemButton.getType return for any string they do not recognize.
     */
    public enum Type {
        REGISTER,
        FORGOT_PASSWORD,
        SIGN_IN,
        INVALID,
        SIGN_IN_EXTERNAL,
        EXTERNAL_BROWSER,
        IN_APP_BROWSER,
        PAYWALL_SIGN_IN
    }

    @Override
    public String toString() {
        return "LoginViewItem{" +
                "title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", buttons=" + Arrays.toString(buttons) +
                ", fields=" + Arrays.toString(fields) +
                ", url='" + url + '\'' +
                ", type='" + type + '\'' +
                '}';
    }

    /**
     * Returns a string resource id only for SIGN_IN, REGISTER and FORGOT_PASSWORD; every other
     * kind, INVALID included, yields -1, so callers must check for -1 before using the value as a
     * resource. getType is evaluated again for each check, up to three times.
     */
    public int getResourceId() {
        if (getType() == LoginViewItem.Type.SIGN_IN) {
            return R.string.ui_button_title_sign_in;
        }

        if (getType() == LoginViewItem.Type.REGISTER) {
            return R.string.ui_button_title_register;
        }

        if (getType() == LoginViewItem.Type.FORGOT_PASSWORD) {
            return R.string.ui_button_title_forgot_password;
        }

        return -1;
    }

    /**
     * Matching is exact and case-sensitive, so "Sign_In" gives INVALID; both "external_url" and
     * "external_browser" map to EXTERNAL_BROWSER. type must be non-null because equals is called
     * on it.
     */
    public Type getType() {
        if (type.equals("register")) {
            return Type.REGISTER;
        } else if (type.equals("forgot_password")) {
            return Type.FORGOT_PASSWORD;
        } else if (type.equals("sign_in")) {
            return Type.SIGN_IN;
        } else if (type.equals("sign_in_external")) {
            return Type.SIGN_IN_EXTERNAL;
        } else if (type.equals("external_url")) {
            return Type.EXTERNAL_BROWSER;
        } else if (type.equals("external_browser")) {
            return Type.EXTERNAL_BROWSER;
        } else if (type.equals("in_app_browser")) {
            return Type.IN_APP_BROWSER;
        } else if (type.equals("paywall_sign_in")) {
            return Type.PAYWALL_SIGN_IN;
        }

        return Type.INVALID;
    }
}
