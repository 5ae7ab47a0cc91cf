/*
 * Describes one button of a login item; getType maps the action string, not the name, and knows
 * only "register", "forgot_password" and "sign_in", so an "in_app_browser" action gives INVALID.
 */
package fi.selbenix.maggio.library.login.model;

public class LoginViewItemButton {
    public String action;
    public String name;
    public String label;

    public LoginViewItem.Type getType() {
        if (action.equals("register")) {
            return LoginViewItem.Type.REGISTER;
        } else if (action.equals("forgot_password")) {
            return LoginViewItem.Type.FORGOT_PASSWORD;
        } else if (action.equals("sign_in")) {
            return LoginViewItem.Type.SIGN_IN;
        }

        return LoginViewItem.Type.INVALID;
    }

    @Override
    public String toString() {
        return "LoginViewItemButton{" +
                "action='" + action + '\'' +
                ", name='" + name + '\'' +
                ", label='" + label + '\'' +
                '}';
    }
}
