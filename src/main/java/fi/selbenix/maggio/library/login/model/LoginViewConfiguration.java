package fi.selbenix.maggio.library.login.model;

import com.google.gson.annotations.SerializedName;

import fi.joroistenlehti.R;
import fi.selbenix.editions.internal.util.LocaleContext;

import java.util.Arrays;

/**
 * Login view model, filled by Gson from the configuration JSON; fields without a SerializedName
 * use their own names as JSON keys.
 */
public class LoginViewConfiguration {
    public boolean legacy;

    @SerializedName("generic_information_title")
    public String genericInformationTitle;
    @SerializedName("generic_information")
    public String genericInformation;
    public LoginViewItem[] items;

    @Override
    public String toString() {
        // Only legacy and items are printed; the generic information texts are left out.
        return "LoginViewConfiguration{" +
                "legacy=" + legacy +
                ", items=" + Arrays.toString(items) +
                '}';
    }

    /**
     * Creates a representation of a basic login configuration that contains only username & password fields.
     **/
    public static LoginViewConfiguration createBasicLoginConfiguration(LocaleContext localeContext) {
        // The title and button label both use the sign in string, and the type and button action
        // are both "sign_in", so getType() on each gives SIGN_IN.
        LoginViewConfiguration configuration = new LoginViewConfiguration();
        LoginViewItem loginItem = new LoginViewItem();

        loginItem.title = localeContext.getString(R.string.ui_action_sign_in);
        loginItem.type = "sign_in";

        loginItem.buttons = new LoginViewItemButton[1];
        loginItem.buttons[0] = new LoginViewItemButton();
        loginItem.buttons[0].action = "sign_in";
        loginItem.buttons[0].name = "sign_in";
        loginItem.buttons[0].label = localeContext.getString(R.string.ui_action_sign_in);

        // The first field is named FIELD_USERNAME although its label asks for an email.
        loginItem.fields = new LoginViewItemField[2];
        loginItem.fields[0] = new LoginViewItemField();
        loginItem.fields[0].name = LoginViewItemField.FIELD_USERNAME;
        loginItem.fields[0].label = localeContext.getString(R.string.ui_login_prompt_email);

        loginItem.fields[1] = new LoginViewItemField();
        loginItem.fields[1].name = LoginViewItemField.FIELD_PASSWORD;
        loginItem.fields[1].label = localeContext.getString(R.string.ui_login_prompt_password);

        configuration.items = new LoginViewItem[1];
        configuration.items[0] = loginItem;

        return configuration;
    }

    /**
     * Returns the first item whose type matches, or null if none does. Throws if items is null,
     * and any item with a null type string throws inside getType().
     */
    public LoginViewItem getItem(LoginViewItem.Type type) {
        for (LoginViewItem item : items) {
            if (item.getType() == type) {
                return item;
            }
        }
        return null;
    }

    /**
     * Checks if the view configuration is a paywall sign in configuration or not. In practice,
     * this is just a check if the first item in the configuration is a paywall sign in item or not.
     *
     * @return True if the configuration is a paywall sign in configuration, false otherwise.
     */
    public boolean isPaywallSignInConfiguration() {
        // An empty items array gives false rather than an index error; a null array still throws.
        if (items.length >= 1) {
            return items[0].getType() == LoginViewItem.Type.PAYWALL_SIGN_IN;
        } else {
            return false;
        }
    }
}
