package fi.selbenix.ads.interfaces;

/**
 * Fetches the analytics user token from the back end and reports the outcome to one listener.
 */
public interface IAnalyticsUserTokenDownloader {

    /**
     * Starts fetching a new user token; the result goes to the listener set with setTokenListener.
     */
    void fetchUserToken();

    void setTokenListener(TokenListener tokenListener);

    /**
     * Receives the result of a user token download.
     */
    interface TokenListener {
        void onReceivedToken(String userToken);

        /**
         * Called instead of onReceivedToken when no token was received.
         */
        void onFailedTokenDownload();
    }
}
