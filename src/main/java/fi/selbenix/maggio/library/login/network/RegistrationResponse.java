/*
 * Gson target for a registration reply: "credentials" holds the username and password, and
 * "result" holds the success flag and error text.
 */
package fi.selbenix.maggio.library.login.network;

import com.google.gson.annotations.SerializedName;

public class RegistrationResponse {
    @SerializedName("credentials")
    public Credentials mCredentials;

    @SerializedName("result")
    public Result mResult;

    public static class Result {
        @SerializedName("success")
        public boolean mSuccess;
        @SerializedName("error")
        public String mError;

        public boolean isSuccess() {
            return mSuccess;
        }

        public String getError() {
            return mError;
        }
    }

    public static class Credentials {
        @SerializedName("username")
        public String mUsername;
        @SerializedName("password")
        public String mPassword;

        public String getUsername() {
            return mUsername;
        }

        public String getPassword() {
            return mPassword;
        }
    }

    /**
     * Delegates to the nested object, so this and getPassword need "credentials" in the reply;
     * when Gson left it unset, the call throws NullPointerException.
     */
    public String getUsername() {
        return mCredentials.getUsername();
    }

    public String getPassword() {
        return mCredentials.getPassword();
    }

    /**
     * The same rule holds for "result": isSuccess and getError work only when the reply included
     * it, and a missing "success" key reads as false.
     */
    public boolean isSuccess() {
        return mResult.isSuccess();
    }

    public String getError() {
        return mResult.getError();
    }
}
