package fi.selbenix.maggio.library.entitlements;

/**
 * Reads and stores the user's bearer token.
 */
public interface TokenGateway {
    String getToken();

    /**
     * Stores the token for getToken to read back.
     */
    void setToken(String token);
}
