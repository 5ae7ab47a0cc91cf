/*
 * Sends sign-in, forgot-password and registration requests and reports each outcome through a
 * listener callback after the download completes. Sign-in goes through the content service with
 * Basic credentials; on HTTP 200 the reply is parsed and either its bearer token with the
 * product-access list, or the Basic credentials when no token came back, is stored in the
 * UserProfile before SUCCESS is reported. Forgot-password and registration requests are built here
 * as JSON POSTs on the download queue, and their replies are parsed with Gson. Results therefore
 * arrive asynchronously, never as return values.
 */
package fi.selbenix.maggio.library.login.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.networking.NetworkUtils;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider;
import fi.selbenix.editions.internal.provider.IDistributionServiceProvider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.model.AppInfoProvider;
import fi.selbenix.maggio.library.model.AppInfoProviderHolder;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The purpose of this class is to perform authentication, forgot password and registration
 * requests, so that client code doesn't have to care about the details. It's also responsible
 * for filling user profile information on successful authentication.
 */
public class LoginViewServiceHelper {
    /**
     * Key in the sign-in reply that holds the bearer token; whether it is present decides between
     * token storage and Basic storage.
     */
    private static final String MAGGIO_BEARER_TOKEN_KEY =  "maggio_bearer_token";

    public interface AuthenticationListener {
        void onAuthenticationFinished(AuthenticationResult result);
    }

    /**
     * Receives the parsed reply, or null when the download failed or the status was not 200, 201
     * or 206.
     */
    public interface ForgotPasswordListener {
        void onForgotPasswordFinished(ForgotPasswordResponse response);
    }

    /**
     * Same contract as ForgotPasswordListener, with a RegistrationResponse.
     */
    public interface RegistrationListener {
        void onRegistrationFinished(RegistrationResponse response);
    }

    private final IUrlDownloadQueue mUrlDownloadQueue;
    private final ProductAccessInformationProvider mProductAccessInformationProvider;
    private final IDistributionServiceProvider mDistributionServiceProvider;

    public LoginViewServiceHelper(IUrlDownloadQueue urlDownloadQueue,
                                  ProductAccessInformationProvider productAccessInformationProvider,
                                  IDistributionServiceProvider distributionServiceProvider) {
        mUrlDownloadQueue = urlDownloadQueue;
        mProductAccessInformationProvider = productAccessInformationProvider;
        mDistributionServiceProvider = distributionServiceProvider;
    }

    /**
     * Encodes the credentials as a Basic authorization value for the content service; the callback
     * forwards to the static onAuthenticationRequestFinished with the raw email and password,
     * which it needs for the Basic fallback and for the stored user name. The provider field is
     * copied into a local so the lambda can pass it to the static handler.
     */
    public void performAuthenticationRequest(String emailAddress,
                                             String password,
                                             final UserProfile userProfile,
                                             final LoginViewServiceHelper.AuthenticationListener listener) {
        String authorizationString = NetworkUtils.encodeBasicAuthorization(emailAddress, password);
        final ProductAccessInformationProvider productAccessInformationProvider = mProductAccessInformationProvider;

        mDistributionServiceProvider.newContentService().performAuthenticateRequestWithBasicAuthorization(authorizationString, (download, downloadSuccessful, downloadException) ->
                onAuthenticationRequestFinished(download, downloadSuccessful, downloadException,
                        userProfile, emailAddress, password, listener, productAccessInformationProvider));
    }

    /**
     * Only a successful download with HTTP 200 counts as a sign-in; every other outcome goes to
     * postLoginError with no preset type, where it is classified by status and body.
     */
    private static void onAuthenticationRequestFinished(URLDownload download, boolean downloadSuccessful, Throwable downloadException,
                                                final UserProfile userProfile,
                                                String username,
                                                String password,
                                                final LoginViewServiceHelper.AuthenticationListener listener,
                                                final ProductAccessInformationProvider productAccessInformationProvider) {
        final int httpStatusCode = download.getHttpStatusCode();

        if (downloadSuccessful && httpStatusCode == 200) {
            // Read and parse the info returned from the server.
            String jsonString = new String(download.getDownloadedBytes(), Charset.forName("UTF-8"));
            // A body that is not a JSON object gives null here, getAuthToken then returns null,
            // and such a 200 reply falls through to the Basic-credential branch.
            JSONObject jsonObject = getJSONResponse(jsonString);
            String maggioBearerToken = getAuthToken(jsonObject);
            LibraryAnalytics.INSTANCE.setSignedIn(true);

            // The app-info provider may be unset, in which case only the analytics flag is
            // updated.
            AppInfoProvider appInfoProvider = AppInfoProviderHolder.INSTANCE.getAppInfoProvider();
            if(appInfoProvider != null) {
                appInfoProvider.setSignedIn(true);
            }

            LibraryAnalytics.INSTANCE.write(Event.create("Sign in successful"));
            if (maggioBearerToken != null) { // We received the access information in response to login, store it.
                String productAccessString = null;
                // The product_access array is rewrapped under the same key in a new object and
                // stored as its text, e.g. {"product_access":[...]}. If the key is missing or
                // parsing fails, a warning is logged and null is stored as the access information
                // while the token is still kept.
                try {
                    JSONArray productAccess = jsonObject.getJSONArray("product_access");
                    JSONObject productAccessObject = new JSONObject();
                    productAccessObject.put("product_access", productAccess);
                    productAccessString = productAccessObject.toString();
                } catch (Exception e) { // We failed to parse the access information, this is non-critical
                    Log.warn("Couldn't get product access info: " + e);
                }
                userProfile.setTokenAuthorization(maggioBearerToken);
                productAccessInformationProvider.setProductAccessInformation(productAccessString);
            } else if (username != null && password != null) {
                String authorization = NetworkUtils.encodeBasicAuthorization(username, password);
                userProfile.setBasicAuthorization(authorization);
            } else { // No token was received and there are no credentials to store.
                // Neither a token nor credentials: reported as UNAUTHORIZED with the body as error
                // text, and the return skips storing the user name and the SUCCESS callback.
                postLoginError(download, listener, httpStatusCode, AuthenticationResult.ResultType.UNAUTHORIZED);

                return;
            }

            // Remember user email address.
            userProfile.setUserName(username);

            // errorJson is null on success, matching the AuthenticationResult field's rule.
            AuthenticationResult result = new AuthenticationResult(AuthenticationResult.ResultType.SUCCESS, null, download);
            listener.onAuthenticationFinished(result);
        } else {
            postLoginError(download, listener, httpStatusCode, null);
        }
    }

    /**
     * Handle the authentication error and post the response back to the listener.
     * Error response can be specified explicitly or the response can be inspected for 401 Unauthorized message.
     * Responses which aren't empty and have 401 HTTP return code are considered as "Unauthorized",
     * all other errors are considered to be of type {@link AuthenticationResult.ResultType#ERROR}.
     * @param download Download request.
     * @param listener Listener to invoke with the result.
     * @param responseCode Response code of the download.
     * @param resultType Result type to be used for the error callback, or null to inspect the response.
     */
    private static void postLoginError(URLDownload download, final LoginViewServiceHelper.AuthenticationListener listener, int responseCode,
                                AuthenticationResult.ResultType resultType) {
        if (resultType != null) {
            AuthenticationResult result = new AuthenticationResult(resultType, download.getResponseAsUTF8String(), download);
            listener.onAuthenticationFinished(result);
        } else if (download.getDownloadedBytes().length > 0 && responseCode == 401) {
            AuthenticationResult result = new AuthenticationResult(AuthenticationResult.ResultType.UNAUTHORIZED, download.getResponseAsUTF8String(), download);
            listener.onAuthenticationFinished(result);
        } else { // Other kind of error
            AuthenticationResult result = new AuthenticationResult(AuthenticationResult.ResultType.ERROR, download.getResponseAsUTF8String(), download);
            listener.onAuthenticationFinished(result);
        }
    }

    /**
     * Throws IllegalStateException before anything is queued when url cannot be parsed; otherwise
     * the listener gets its result later from the download callback.
     */
    public void performForgotPasswordRequest(String email,
                                             String url,
                                             final LoginViewServiceHelper.ForgotPasswordListener listener) {
        URL requestUrl = URLDownload.getUrlFromString(url);
        if (requestUrl == null) {
            throw new IllegalStateException("Invalid URL.");
        }

        // queueDownload comes last, after method, content type, body and listener are all set on
        // this download.
        URLDownload download = mUrlDownloadQueue.getUrlDownloadFactory().downloadToMemory(requestUrl);

        download.setRequestMethod(URLDownload.RequestMethod.POST);
        download.setContentType("application/json");

        ForgotPasswordRequest passwordRequest = new ForgotPasswordRequest(email);
        Gson gson = new GsonBuilder().create();
        String requestContent = gson.toJson(passwordRequest);
        download.setBytesToUpload(requestContent.getBytes(Charset.forName("UTF-8")));

        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean downloadSuccessful, Exception downloadException) {
                final int httpStatusCode = download.getHttpStatusCode();
                // 200, 201 and 206 count as success and the body is parsed with Gson into
                // ForgotPasswordResponse; any other status or a failed download gives the listener
                // null, so callers must handle null.
                if (downloadSuccessful && (httpStatusCode == 200 || httpStatusCode == 201 || httpStatusCode == 206)) {
                    String jsonString = new String(download.getDownloadedBytes(), Charset.forName("UTF-8"));
                    Gson gson = new GsonBuilder().create();
                    ForgotPasswordResponse response = gson.fromJson(jsonString, ForgotPasswordResponse.class);
                    listener.onForgotPasswordFinished(response);
                } else {
                    listener.onForgotPasswordFinished(null);
                }
            }
        });

        LibraryAnalytics.INSTANCE.write(Event.create("Forgot password request started"));

        mUrlDownloadQueue.queueDownload(download);
    }

    /**
     * Same flow as performForgotPasswordRequest, but the body is built from the map, each entry
     * becoming a JSON property, e.g. keys email and password with values a and b give
     * {"email":"a","password":"b"}.
     */
    public void performRegisterUserRequest(HashMap<String, String> data,
                                           String url,
                                           final LoginViewServiceHelper.RegistrationListener listener) {
        URL requestUrl = URLDownload.getUrlFromString(url);
        if (requestUrl == null) {
            throw new IllegalStateException("Invalid URL.");
        }

        URLDownload download = mUrlDownloadQueue.getUrlDownloadFactory().downloadToMemory(requestUrl);

        download.setRequestMethod(URLDownload.RequestMethod.POST);
        download.setContentType("application/json");

        JSONObject jsonObject = new JSONObject(data);

        byte[] bytes = jsonObject.toString().getBytes(Charset.forName("UTF-8"));
        download.setBytesToUpload(bytes);

        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean downloadSuccessful, Exception downloadException) {
                final int httpStatusCode = download.getHttpStatusCode();
                // Same status rule as the forgot-password request; the reply is parsed into
                // RegistrationResponse, whose getters need its "credentials" and "result" objects.
                if (downloadSuccessful && (httpStatusCode == 200 || httpStatusCode == 201 || httpStatusCode == 206)) {
                    String jsonString = new String(download.getDownloadedBytes(), Charset.forName("UTF-8"));
                    Gson gson = new GsonBuilder().create();
                    RegistrationResponse response = gson.fromJson(jsonString, RegistrationResponse.class);
                    listener.onRegistrationFinished(response);
                } else {
                    listener.onRegistrationFinished(null);
                }
            }
        });

        LibraryAnalytics.INSTANCE.write(Event.create("Registration request started"));

        mUrlDownloadQueue.queueDownload(download);
    }

    /**
     * Returns null when the object is null or lacks the token key, so callers treat a missing
     * token and an unparsable reply alike.
     */
    private static String getAuthToken(JSONObject responseObject) {
        String authToken = null;
        if (responseObject != null) {
            try {
                authToken = responseObject.getString(MAGGIO_BEARER_TOKEN_KEY);
            } catch (JSONException e) {
                // Token not found.
            }
        }
        return authToken;
    }

    /**
     * Returns null rather than throwing for text that is not a JSON object, such as an empty body
     * or a JSON array.
     */
    private static JSONObject getJSONResponse(String responseString) {
        JSONObject result = null;
        try {
            result = new JSONObject(responseString);
        } catch (JSONException e) {
            // No JSON response received in the request.
        }
        return result;
    }
}
