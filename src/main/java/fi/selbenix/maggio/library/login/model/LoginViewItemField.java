/*
 * Describes one input field by name and display label; the constants hold field names, and the
 * basic sign-in configuration uses FIELD_USERNAME and FIELD_PASSWORD.
 */
package fi.selbenix.maggio.library.login.model;

public class LoginViewItemField {
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_USERNAME = "username";
    public static final String FIELD_PASSWORD = "password";

    public String name;
    public String label;

    @Override
    public String toString() {
        return "LoginViewItemField{" +
                "name='" + name + '\'' +
                ", label='" + label + '\'' +
                '}';
    }
}
