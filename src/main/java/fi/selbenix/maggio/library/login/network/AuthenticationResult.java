/*
 * Immutable outcome of a sign-in attempt handed to AuthenticationListener, pairing the result kind
 * with the response body text and its download.
 */
package fi.selbenix.maggio.library.login.network;

import fi.selbenix.common.urldownload.URLDownload;

public class AuthenticationResult {
    public final ResultType resultType;

    /**
     * Error JSON. This is present only if resultType != ResultType.SUCCESS.
     */
    public final String errorJson;
    /**
     * The completed download, set for success and error results alike.
     */
    public final URLDownload download;

    public enum ResultType {
        SUCCESS,
        UNAUTHORIZED,
        ERROR
    }

    public AuthenticationResult(ResultType resultType, String errorJson, URLDownload download) {
        this.resultType = resultType;
        this.errorJson = errorJson;
        this.download = download;
    }
}
