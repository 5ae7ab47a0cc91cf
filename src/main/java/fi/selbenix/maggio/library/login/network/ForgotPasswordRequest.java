/*
 * Request body that Gson serializes as a JSON object whose single key "email" holds the address.
 */
package fi.selbenix.maggio.library.login.network;

import com.google.gson.annotations.SerializedName;

class ForgotPasswordRequest {
    @SerializedName("email")
    public String mEmail;

    public ForgotPasswordRequest(String email) {
        mEmail = email;
    }
}
