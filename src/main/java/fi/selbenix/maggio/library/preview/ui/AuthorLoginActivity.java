/*
 * Sends the entered username and password as a basic authorization header to the login endpoint
 * and handles the reply. A failed download or a non-200 status shows an incorrect-password alert
 * for 401 and a connection error otherwise. A 200 reply must be JSON with authenticated set to
 * true and at least one parseable account. In that case the raw response and the encoded
 * credentials are stored in the user profile and the screen finishes with an OK result.
 * mEncodedAuth holds the credentials only between the request and its reply, and every path
 * through the reply handler clears it.
 */
package fi.selbenix.maggio.library.preview.ui;

import android.os.Bundle;

import fi.joroistenlehti.R;
import fi.selbenix.common.Log;
import fi.selbenix.common.networking.NetworkUtils;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder;
import fi.selbenix.editions.internal.io.DistributionServiceHelper;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.preview.PreviewConstants;
import fi.selbenix.maggio.library.preview.model.Account;

import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen for the Author preview service.
 */
public class AuthorLoginActivity extends LoginActivity implements DistributionServiceHelper.DistributionServiceCallback {

    private String mEncodedAuth;
    private final AppConfigUpdate mAppConfigUpdate = AppConfigUpdate.INSTANCE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onRequestFinished(URLDownload download, boolean success, Exception exception) {
        // The status code is checked even when the download reports success, so only a 200 reply
        // is parsed.
        int responseCode = download.getHttpStatusCode();
        if (!success || responseCode != 200) {
            showProgressView(false);
            if(responseCode == 401) showExceptionAsAlert(mLocaleContext.getString(R.string.ui_error_incorrect_password), null);
            else showExceptionAsAlert(mLocaleContext.getString(R.string.ui_error_connection_error), null);
            mEncodedAuth = null;
            return;
        }

        try {
            final String response = new String(download.getDownloadedBytes(), Charset.forName("UTF-8"));
            JSONObject json = new JSONObject(response);
            if (!json.getBoolean("authenticated")) {
                showProgressView(false);
                showExceptionAsAlert(mLocaleContext.getString(R.string.ui_error_incorrect_password), null);
                mEncodedAuth = null;
                return;
            }
            // Called to validate the account list. It throws when accounts are missing, malformed
            // or empty, which sends control to the catch block before anything is stored.
            getFirstAccount(json);

            // the raw response is read later by the account picker.
            mUserProfile.setString(PreviewConstants.KEY_AUTH_RESPONSE, response);
            // and this to be able to do HTTP basic authentication without the whole JSON blob.
            mUserProfile.setBasicAuthorization(mEncodedAuth);

            showProgressView(false);
            finishWithOkResult();
        } catch (JSONException e) {
            Log.error("parsing response to json failed", e);
            showProgressView(false);
            String errorString = mLocaleContext.getString(R.string.ui_error_connection_error);
            String localizedMessage = e.getLocalizedMessage();
            if (localizedMessage != null) {
                errorString = errorString + ": " + localizedMessage;
            }
            showExceptionAsAlert(errorString, null);
        }
        mEncodedAuth = null;
    }

    @Override
    public void performAuthenticationRequest(String username, String password) {
        // Kept in a field so the reply handler can store it once the login succeeds.
        mEncodedAuth = NetworkUtils.encodeBasicAuthorization(username, password);
        showProgressView(true);

        // The reply arrives through onRequestFinished, because this activity is passed as the
        // callback.
        new DistributionServiceHelper(PreviewConstants.AUTHOR_ENDPOINT,
                                      AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(),
                                      PreviewConstants.AUTHOR_ENDPOINT_FORMAT, "")
                .performAuthenticateRequestWithBasicAuthorization(
                        NetworkUtils.encodeBasicAuthorization(username, password), this);
    }

    /**
     * Throws instead of returning null for an empty list, so having no accounts is handled the
     * same way as malformed JSON.
     */
    private Account getFirstAccount(JSONObject authorResponse) throws JSONException {

        List<Account> accounts = Account.accountsFrom(authorResponse, this);
        if (accounts.isEmpty()) throw new JSONException("no accounts in response");
        return accounts.get(0);
    }
}
