/*
 * Holds the settings and the running state of one HTTP request: the URL, method, upload body,
 * headers, timeouts and resume offset, plus the response status, headers, bytes and lengths.
 * Callers fill in the response side through the setters and onProgressUpdate, and the
 * notifyListener methods pass events to the Listener on the callback executor. cancel sets a flag,
 * under the object's lock, that every notification checks when it runs, and forwards the cancel to
 * the network request and the queue. reset clears the response side, including the cancel flag, so
 * the same object can be run again with its settings kept.
 */
package fi.selbenix.common.urldownload;

import android.util.Base64;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.interfaces.Cancelable;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * onProgressUpdate and cancel are the ProgressListener and Cancelable parts; the rest is plain
 * state with getters and setters.
 */
public class URLDownload implements ProgressListener, Cancelable {

    public enum RequestMethod {
        GET,
        POST,
        DELETE,
        PUT
    }

    /**
     * Basic and Bearer authentication both write this one key, so setting either replaces the
     * other in the request header map.
     */
    private static final String AUTH_HEADER = "Authorization";

    private final URL mURL;
    private final File mDestinationFile;
    /**
     * Every listener callback goes through this executor; the two shorter constructors pass
     * UiThreadExecutor.INSTANCE.
     */
    private final Executor mCallbackExecutor;
    //Should indicate which HTTP request method will be used (GET / POST / DELETE / PUT)
    private RequestMethod mRequestMethod;
    //Mime type of upload data
    private String mContentType;
    //Byte array to upload
    private byte[] mBytesToUpload;
    //HTTP status code of the response
    private int mHttpStatusCode;
    //True if the target can handle partial downloads - may be set to true for large single file downloads
    private boolean mCanTryResume;
    /**
     * Byte offset of a resumed request; it is added to the lengths only when the status is 206.
     */
    private long mRangeBeginValue;

    /**
     * Can be negative, which getExpectedTotalContentLength reports as -1.
     */
    private long mExpectedContentLength = 0;
    private long mReceivedResponseLength = 0;
    private boolean mIsCanceled;
    //Header-Fields received together with the response
    private Map<String, String> mResponseHeaders;
    //Downloaded data when no destination file has been set
    private byte[] mDownloadedBytes;

    private int mReadTimeout = DEFAULT_READ_TIME_OUT_IN_MS;
    private boolean mCheckForFullFileInNextRetry;
    private int mMaxRetryCount = DEFAULT_MAX_RETRY_COUNT;
    private String mEtag;
    private URLDownloadQueue mQueue;
    private Listener mListener;
    private Cancelable mNetworkRequest;
    /**
     * Wall-clock milliseconds of the last progress notification; starting at 0 lets the first
     * update through at once.
     */
    private long mLastProgressUpdateTimestamp =0;
    private Map<String, String> mRequestHeaders;

    private int mConnectTimeout = DEFAULT_CONNECT_TIME_OUT_IN_MS;
    private int mCallTimeout = DEFAULT_CALL_TIME_OUT_IN_MS;
    //Indicates if downloading was stopped because of reaching
    //connection timeout limit
    private boolean mDidTimeout;
    /**
     * Decides whether the response body is read; the constructor installs a default, and
     * setResponseInterceptor replaces it.
     */
    private ResponseInterceptor mResponseInterceptor;



    /**
     * Default timeouts.
     */
    public static final int DEFAULT_CONNECT_TIME_OUT_IN_MS = 10000; //10s
    public static final int DEFAULT_READ_TIME_OUT_IN_MS = 10000; //10s
    public static final int DEFAULT_CALL_TIME_OUT_IN_MS = 20000; //20s
    public static final int DEFAULT_MAX_RETRY_COUNT = -1;


    /**
     * Returns null for a malformed string after logging it, so check the result before passing it
     * to a constructor.
     */
    public static URL getUrlFromString(String urlString) {
        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            Log.error(e);
        }
        return url;
    }

    public URLDownload(URL URL) {
        this(URL, null, UiThreadExecutor.INSTANCE);
    }

    public URLDownload(URL URL, File destinationFile) {
        this(URL, destinationFile, UiThreadExecutor.INSTANCE);
    }

    /**
     * The default interceptor reads a GET body only for 200 or 206, and for any other method reads
     * any 2xx body: a 201 on GET is skipped, while a 204 on POST is read.
     */
    public URLDownload(URL URL, File destinationFile, Executor callbackExecutor) {
        mURL = URL;
        mCallbackExecutor = callbackExecutor;
        mRequestMethod = RequestMethod.GET;
        mCanTryResume= true;
        mDestinationFile = destinationFile;
        mResponseInterceptor = new ResponseInterceptor() {
            @Override
            public boolean shouldDownloadBody(int httpStatusCode, RequestMethod requestMethod,
                                              Map<String, String> headers) {
                switch (requestMethod) {
                    case GET:
                        return httpStatusCode == HttpURLConnection.HTTP_OK
                                || httpStatusCode == HttpURLConnection.HTTP_PARTIAL;
                    default:
                        return ((httpStatusCode / 100) == 2);
                }
            }
        };
    }

    /**
     * Length of the upload body, or 0 when no bytes have been set.
     */
    private long getNumBytesToSend() {
        if (mBytesToUpload != null) {
            return mBytesToUpload.length;
        }

        return 0;
    }

    /**
     * The early return makes repeated calls do nothing, so the network request and the queue see
     * one cancel each. The flag is set first, so notifications already posted to the executor find
     * it set and drop their event.
     */
    public synchronized void cancel() {
        if (isCanceled()) {
            return;
        }

        mIsCanceled = true;

        if (mNetworkRequest != null) {
            mNetworkRequest.cancel();
        }

        if(mQueue != null) {
            mQueue.cancelDownload(this);
        }
    }

    //If the download was positive this property should contain a byte array.
    public byte[] getDownloadedBytes() {
        // With a destination file set, reading bytes here is treated as misuse and throws instead
        // of returning data.
        if (mDestinationFile != null) {
            throw new IllegalStateException("Downloaded bytes shouldn't be " +
                    "accessed when destination file has been set.");
        }

        if (mDownloadedBytes != null) {
            return mDownloadedBytes;
        }

        // A new empty array is returned rather than null when nothing was downloaded.
        return new byte[0];
    }

    //Property describing the expected content length
    private long getExpectedContentLength(){
        return mExpectedContentLength;
    }

    /**
     * For a 206 response the server's length covers only the rest, so the resume offset is added
     * back: resuming at 1000 with a content length of 500 gives 1500. Any negative length returns
     * -1.
     */
    public long getExpectedTotalContentLength() {
        final long contentLength = getExpectedContentLength();

        if (contentLength < 0) {
            return -1;
        }

        if(getHttpStatusCode() == 206) {
            return (contentLength + mRangeBeginValue);
        } else {
            return contentLength;
        }
    }

    /**
     * Same offset rule as above: 300 bytes received on a 206 resumed at 1000 reports 1300; any
     * other status reports 300.
     */
    public long getReceivedTotalLength() {
        final long contentLength = getReceivedResponseLength();

        if(getHttpStatusCode() == 206) {
            return (contentLength + mRangeBeginValue);
        } else {
            return contentLength;
        }
    }

    /**
     * Exact-key lookup, unlike getResponseHeader, which ignores case.
     */
    public String getRequestHeader(String headerField) {
        if(mRequestHeaders!= null) {
            return mRequestHeaders.get(headerField);
        }

        return null;
    }

    public String getResponseAsUTF8String() {
        byte[] data = getDownloadedBytes();
        return new String(data, Charset.forName("UTF-8"));
    }

    /**
     * Compares names in lower case with Locale.US, so "content-type" finds "Content-Type"; entries
     * with a null key are skipped, and the first match in iteration order is returned.
     */
    public String getResponseHeader(String header) {
        if(mResponseHeaders == null) {
            return null;
        }

        for (HashMap.Entry<String, String> entry : mResponseHeaders.entrySet()) {
            String key = entry.getKey();

            if(key == null) {
                continue;
            }

            if(key.toLowerCase(Locale.US).equals(header.toLowerCase(Locale.US))) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * The cancel check runs on the executor, not here, so a cancel after this call but before the
     * runnable runs still suppresses the event. A listener must be set by then, as the assertion
     * requires.
     */
    public void notifyListenerOnDownloadComplete(final boolean success, final Exception exception) {
        Log.verbose("notifyListenerOnDownloadComplete, success: %s", success);

        mCallbackExecutor.execute(new Runnable() {
            public void run() {
                if (isCanceled())
                {
                    Log.warn("download already canceled, event ignored");
                    return;
                }

                Assertions.assertTrue(mListener != null);
                mListener.onCompletion(URLDownload.this, success, exception);
            }
        });
    }

    /**
     * Lengths are stored on every call, but the listener hears at most once per 100 ms: with
     * updates at t, t+50 and t+150, the one at t+50 only stores its lengths. The timestamp is
     * taken before notifying and stored after it.
     */
    @Override
    public void onProgressUpdate(long currentLength, long totalLength) {
        mReceivedResponseLength = currentLength;
        mExpectedContentLength = totalLength;

        //schedule update with given update frequency
        long timestamp = System.currentTimeMillis();

        if((timestamp - mLastProgressUpdateTimestamp) <= 100) {
            return;
        }

        notifyListenerOnDownloadProgress();
        mLastProgressUpdateTimestamp = timestamp;
    }

    /**
     * Maps the enum to the verb name sent on the wire.
     */
    public String requestMethodString() {
        switch (mRequestMethod) {
            case GET:
                return "GET";
            case POST:
                return "POST";
            case PUT:
                return "PUT";
            case DELETE:
                return "DELETE";
            default:
                throw new IllegalStateException("Unsupported request method " + mRequestMethod);
        }
    }


    /**
     * Only response state is cleared; URL, method, headers, body, timeouts, etag, listener, queue,
     * network request and the full-file flag are kept for the next run.
     */
    public void reset() {
        mReceivedResponseLength = 0;
        mHttpStatusCode = 0;
        mIsCanceled = false;
        mDownloadedBytes = null;
        mLastProgressUpdateTimestamp = 0;
        mExpectedContentLength = 0;
        mRangeBeginValue =0;
        mResponseHeaders = null;
        mDidTimeout = false;
    }

    public void setBasicAuthentication(String username, String password) {
        setBasicAuthentication(username, password, Charset.forName("UTF-8"));
    }

    /**
     * A null username or password logs a warning and leaves the headers unchanged.
     */
    public void setBasicAuthentication(String username, String password, Charset charset) {
        if(username == null || password == null) {
            Log.warn("Username or password is nil");
            return;
        }

        // Base64.NO_WRAP keeps line breaks out of the encoding, so the header value stays on one
        // line.
        final String encoded = Base64.encodeToString((username + ":" + password).getBytes(charset), Base64.NO_WRAP);
        setRequestHeader(AUTH_HEADER, "Basic " + encoded);
    }

    /**
     * The map is created on first use, and a null value removes the header instead of storing
     * null.
     */
    public void setRequestHeader(String header, String field) {
        if (mRequestHeaders == null) {
            mRequestHeaders = new HashMap<String, String>();
        }

        if (field != null) {
            mRequestHeaders.put(header, field);
        } else {
            mRequestHeaders.remove(header);
        }
    }

    /**
     * Called with the status, method and response headers to decide whether the body is read.
     */
    public interface ResponseInterceptor {
        public boolean shouldDownloadBody(int httpStatusCode, RequestMethod requestMethod,
                                          Map<String, String> headers);
    }

    /**
     * All methods have empty bodies, so a subclass overrides only the events it needs.
     */
    public abstract static class Listener {
        /**
         * Called when the response headers have been received, before the body is downloaded.
         * @param download
         */
        public void onReceivedResponse(URLDownload download) {}

        public void onCompletion(URLDownload download, boolean didSucceed, Exception err) {}

        public void onDownloadProgress(URLDownload download) {}

        public void onStart(URLDownload download) {}
    }

    /*
     *              GETTERS/SETTERS
     */

    public boolean canTryResume() {
        return mCanTryResume;
    }

    public boolean checkForFullFileInNextRetry() {
        return mCheckForFullFileInNextRetry;
    }

    public boolean didTimeout() {
        return mDidTimeout;
    }

    public byte[] getBytesToUpload() {
        return mBytesToUpload;
    }

    public int getCallTimeout() {
        return mCallTimeout;
    }

    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    public String getContentType() {
        return mContentType;
    }

    public File getDestinationFile() {
        return mDestinationFile;
    }

    public String getEtag() {
        return mEtag;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    public int getMaxRetryCount() {
        return mMaxRetryCount;
    }

    public Cancelable getNetworkRequest() {
        return mNetworkRequest;
    }

    public long getRangeBeginValue() {
        return mRangeBeginValue;
    }

    public int getReadTimeout() {
        return mReadTimeout;
    }

    //The number of bytes received in the response so far
    public long getReceivedResponseLength() {
        return mReceivedResponseLength;
    }

    public Map<String, String> getRequestHeaders() {
        return mRequestHeaders;
    }

    public RequestMethod getRequestMethod() {
        return mRequestMethod;
    }

    public Map<String, String> getResponseHeaders() {
        return mResponseHeaders;
    }

    public ResponseInterceptor getResponseInterceptor() {
        return mResponseInterceptor;
    }

    public URL getURL() {
        return mURL;
    }

    /**
     * True when any one of the three timeouts differs from its default.
     */
    public boolean hasCustomTimeout(){
        return (mConnectTimeout != DEFAULT_CONNECT_TIME_OUT_IN_MS
                || mReadTimeout !=DEFAULT_READ_TIME_OUT_IN_MS
                || mCallTimeout !=DEFAULT_CALL_TIME_OUT_IN_MS);
    }

    public synchronized boolean isCanceled() {
        return mIsCanceled;
    }

    /**
     * Right now a custom client is needed exactly when a custom timeout is set.
     */
    public boolean needsCustomClient() {
        return hasCustomTimeout();
    }

    /**
     * Same pattern as the completion notice: cancel is checked when the runnable runs, and the
     * event is dropped with a warning.
     */
    public void notifyListenerOnDownloadProgress() {
        mCallbackExecutor.execute(new Runnable() {
            public void run() {
                if (isCanceled()) {
                    Log.warn("download canceled, event ignored");
                    return;
                }

                Assertions.assertTrue(mListener != null);
                mListener.onDownloadProgress(URLDownload.this);
            }
        });
    }

    /**
     * Dropped without logging when canceled, unlike the progress and completion notices.
     */
    public void notifyListenerOnReceivedResponse() {
        mCallbackExecutor.execute(new Runnable() {
            public void run() {
                if (isCanceled()) {
                    return;
                }
                Assertions.assertTrue(mListener != null);

                mListener.onReceivedResponse(URLDownload.this);
            }
        });
    }

    public void notifyListenerOnStart() {
        mCallbackExecutor.execute(new Runnable() {
            public void run() {
                if (isCanceled()) {
                    return;
                }

                Assertions.assertTrue(mListener != null);
                mListener.onStart(URLDownload.this);
            }
        });
    }

    /**
     * Clears only the received length; the range offset, status and headers stay for the resumed
     * request.
     */
    public void resetResponseLengthForResume() {
        mReceivedResponseLength = 0;
    }

    /**
     * Replaces any Basic credentials, as both use the Authorization key.
     */
    public void setBearerToken(String token) {
        setRequestHeader(AUTH_HEADER, "Bearer " + token);
    }

    public void setBytesToUpload(byte[] bytes) {
        mBytesToUpload = bytes;
    }

    public void setCallTimeout(int timeout) {
        mCallTimeout = timeout;
    }

    public void setCanTryResume(boolean canTryResume) {
        mCanTryResume = canTryResume;
    }

    public void setCheckForFullFileInNextRetry(boolean checkFullFile) {
        mCheckForFullFileInNextRetry = checkFullFile;
    }

    public void setConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public void setDidTimeout(boolean didTimeout) {
        mDidTimeout = didTimeout;
    }

    public void setDownloadedBytes(byte[] bytes) {
        mDownloadedBytes = bytes;
    }

    public void setEtag(String etag) {
        mEtag = etag;
    }

    public void setExpectedContentLength(long expectedContentLength) {
        mExpectedContentLength = expectedContentLength;
    }

    public void setHttpStatusCode(int statusCode) {
        mHttpStatusCode = statusCode;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        mMaxRetryCount = maxRetryCount;
    }

    public void setNetworkRequest(Cancelable networkRequest) {
        mNetworkRequest = networkRequest;
    }

    public void setQueue(URLDownloadQueue queue) {
        mQueue = queue;
    }

    /**
     * Changes the reported totals only while the status code is 206.
     */
    public void setRangeBeginValue(long rangeBeginValue) {
        mRangeBeginValue = rangeBeginValue;
    }

    public void setReadTimeout(int timeout) {
        mReadTimeout = timeout;
    }

    public void setRequestMethod(RequestMethod method) {
        mRequestMethod = method;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        mResponseHeaders = responseHeaders;
    }

    public void setResponseInterceptor(ResponseInterceptor responseInterceptor) {
        mResponseInterceptor = responseInterceptor;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // No hashCode override is shown, so super.hashCode() gives the identity hash, which tells
        // instances with the same URL apart in logs.
        builder.append("URLDownload").append('@').append(Integer.toHexString(super.hashCode()));
        builder.append('{');
        builder.append("mURL=").append(mURL);
        builder.append('}');
        return builder.toString();
    }
}
