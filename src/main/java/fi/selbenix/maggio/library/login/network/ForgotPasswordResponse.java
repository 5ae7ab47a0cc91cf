/*
 * Gson target for a forgot-password reply whose "result" object carries a success flag and error
 * text; the outer getters delegate to it, so they need "result" present in the JSON.
 */
package fi.selbenix.maggio.library.login.network;

import com.google.gson.annotations.SerializedName;

public class ForgotPasswordResponse {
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

    public boolean isSuccess() {
        return mResult.isSuccess();
    }

    public String getError() {
        return mResult.getError();
    }
}
