/*
 * Stand-in (see JavaCronetProvider): a UrlRequest done with HttpURLConnection. Every step runs on
 * the caller's executor and reports through its UrlRequest.Callback as Cronet does: redirects wait
 * for followRedirect(), the body is read into the caller's ByteBuffer on each read(), and
 * cancel() ends with onCanceled. The upload body is read from the UploadDataProvider on the
 * request's own thread.
 */
package org.chromium.net.impl;

import org.chromium.net.CallbackException;
import org.chromium.net.CronetException;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.NetworkException;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataSink;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

public class JavaUrlRequest extends ExperimentalUrlRequest {
    private static final int STATE_NOT_STARTED = 0;
    private static final int STATE_STARTED = 1;
    private static final int STATE_AWAITING_FOLLOW_REDIRECT = 2;
    private static final int STATE_AWAITING_READ = 3;
    private static final int STATE_READING = 4;

    private final UrlRequest.Callback mCallback;
    private final Executor mExecutor;
    private final List<Map.Entry<String, String>> mHeaders;
    private final List<String> mUrlChain = new ArrayList<>();
    private String mMethod;
    private UploadDataProvider mUploadDataProvider;

    private int mState = STATE_NOT_STARTED;
    private boolean mDone;
    private String mPendingRedirectUrl;
    private HttpURLConnection mConnection;
    private InputStream mResponseStream;
    private ResponseInfo mResponseInfo;
    private long mReceivedByteCount;
    private byte[] mReadBuffer = new byte[0];

    JavaUrlRequest(String url, UrlRequest.Callback callback, Executor executor, String method,
                   List<Map.Entry<String, String>> headers, UploadDataProvider uploadDataProvider) {
        mUrlChain.add(url);
        mCallback = callback;
        mExecutor = executor;
        mMethod = method;
        mHeaders = headers;
        mUploadDataProvider = uploadDataProvider;
    }

    @Override
    public synchronized void start() {
        if (mState != STATE_NOT_STARTED) {
            throw new IllegalStateException("Request is already started.");
        }
        mState = STATE_STARTED;
        mExecutor.execute(this::connect);
    }

    @Override
    public synchronized void followRedirect() {
        if (mState != STATE_AWAITING_FOLLOW_REDIRECT) {
            throw new IllegalStateException("No redirect to follow.");
        }
        mState = STATE_STARTED;
        final int status = mResponseInfo.getHttpStatusCode();
        // As browsers do: 303 turns any method but HEAD into GET, 301 and 302 turn POST into GET.
        if ((status == 303 && !"HEAD".equals(mMethod))
                || ((status == 301 || status == 302) && "POST".equals(mMethod))) {
            mMethod = "GET";
            mUploadDataProvider = null;
        }
        closeConnection();
        mUrlChain.add(mPendingRedirectUrl);
        mPendingRedirectUrl = null;
        // Where the method and body are kept, as on a 307, the body is sent again without calling
        // the provider's rewind(). Cronet calls rewind() before resending a body on a redirect.
        mExecutor.execute(this::connect);
    }

    @Override
    public synchronized void read(final ByteBuffer buffer) {
        if (mState != STATE_AWAITING_READ) {
            throw new IllegalStateException("Unexpected read attempt.");
        }
        if (!buffer.hasRemaining()) {
            throw new IllegalArgumentException("ByteBuffer is already full.");
        }
        mState = STATE_READING;
        mExecutor.execute(() -> readBody(buffer));
    }

    @Override
    public void cancel() {
        final HttpURLConnection connection;
        synchronized (this) {
            if (mDone || mState == STATE_NOT_STARTED) {
                return;
            }
            mDone = true;
            connection = mConnection;
        }
        // Disconnecting ends a read blocked on the executor; its failure is then ignored.
        if (connection != null) {
            connection.disconnect();
        }
        mExecutor.execute(() -> mCallback.onCanceled(this, mResponseInfo));
    }

    @Override
    public synchronized boolean isDone() {
        return mDone;
    }

    /**
     * Coarser than Cronet, which reports steps such as resolving the host or waiting for the
     * response. Here any time before the response counts as CONNECTING. Cronet also calls the
     * listener on the request's executor, but here it is called at once on the caller's thread.
     */
    @Override
    public void getStatus(UrlRequest.StatusListener listener) {
        final int status;
        synchronized (this) {
            if (mDone) {
                status = UrlRequest.Status.INVALID;
            } else if (mState == STATE_STARTED) {
                status = UrlRequest.Status.CONNECTING;
            } else if (mState == STATE_READING) {
                status = UrlRequest.Status.READING_RESPONSE;
            } else {
                status = UrlRequest.Status.IDLE;
            }
        }
        listener.onStatus(status);
    }

    private synchronized boolean isCanceledOrDone() {
        return mDone;
    }

    private void connect() {
        if (isCanceledOrDone()) {
            return;
        }
        final String url = mUrlChain.get(mUrlChain.size() - 1);
        final ResponseInfo info;
        final boolean isRedirect;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            synchronized (this) {
                mConnection = connection;
            }
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod(mMethod);
            for (Map.Entry<String, String> header : mHeaders) {
                connection.addRequestProperty(header.getKey(), header.getValue());
            }
            if (mUploadDataProvider != null) {
                writeBody(connection, mUploadDataProvider);
            }
            final int status = connection.getResponseCode();
            info = new ResponseInfo(new ArrayList<>(mUrlChain), status, connection);
            final String location = connection.getHeaderField("Location");
            isRedirect = status >= 300 && status < 400 && location != null;
            synchronized (this) {
                if (mDone) {
                    return;
                }
                mResponseInfo = info;
                if (isRedirect) {
                    mPendingRedirectUrl = new URL(new URL(url), location).toString();
                    mState = STATE_AWAITING_FOLLOW_REDIRECT;
                } else {
                    mResponseStream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    mState = STATE_AWAITING_READ;
                }
            }
        } catch (IOException | RuntimeException e) {
            fail(NetworkExceptionImpl.from(e));
            return;
        }
        try {
            if (isRedirect) {
                mCallback.onRedirectReceived(this, info, mPendingRedirectUrl);
            } else {
                mCallback.onResponseStarted(this, info);
            }
        } catch (Exception e) {
            fail(new CallbackExceptionImpl(e));
        }
    }

    private void writeBody(HttpURLConnection connection, UploadDataProvider provider) throws IOException {
        final long length = provider.getLength();
        connection.setDoOutput(true);
        if (length >= 0) {
            connection.setFixedLengthStreamingMode(length);
        } else {
            connection.setChunkedStreamingMode(8192);
        }
        final ByteBuffer buffer = ByteBuffer.allocateDirect(8192);
        final byte[] bytes = new byte[8192];
        long written = 0;
        try (OutputStream out = connection.getOutputStream()) {
            while (length < 0 || written < length) {
                buffer.clear();
                final Sink sink = new Sink();
                provider.read(sink, buffer);
                final boolean finalChunk = sink.await();
                buffer.flip();
                final int count = buffer.remaining();
                buffer.get(bytes, 0, count);
                out.write(bytes, 0, count);
                written += count;
                if (finalChunk) {
                    break;
                }
            }
        } finally {
            provider.close();
        }
    }

    private void readBody(ByteBuffer buffer) {
        final int count;
        try {
            final InputStream stream = mResponseStream;
            if (stream == null) {
                count = -1;
            } else {
                if (mReadBuffer.length < buffer.remaining()) {
                    mReadBuffer = new byte[buffer.remaining()];
                }
                count = stream.read(mReadBuffer, 0, buffer.remaining());
                if (count > 0) {
                    buffer.put(mReadBuffer, 0, count);
                }
            }
        } catch (IOException | RuntimeException e) {
            fail(NetworkExceptionImpl.from(e));
            return;
        }
        final ResponseInfo info;
        synchronized (this) {
            if (mDone) {
                return;
            }
            info = mResponseInfo;
            if (count < 0) {
                mDone = true;
            } else {
                // Only body bytes handed to read() are counted, after any decoding
                // HttpURLConnection does. Cronet's count is taken before decompression and
                // includes the headers and the data of every redirect.
                mReceivedByteCount += count;
                info.mReceivedByteCount = mReceivedByteCount;
                mState = STATE_AWAITING_READ;
            }
        }
        if (count < 0) {
            closeConnection();
            mCallback.onSucceeded(this, info);
            return;
        }
        try {
            mCallback.onReadCompleted(this, info, buffer);
        } catch (Exception e) {
            fail(new CallbackExceptionImpl(e));
        }
    }

    private void fail(CronetException exception) {
        final ResponseInfo info;
        synchronized (this) {
            if (mDone) {
                return;
            }
            mDone = true;
            info = mResponseInfo;
        }
        closeConnection();
        mCallback.onFailed(this, info, exception);
    }

    private void closeConnection() {
        final HttpURLConnection connection;
        synchronized (this) {
            connection = mConnection;
            mConnection = null;
            mResponseStream = null;
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    /** Waits for the provider's answer to one read. */
    private static class Sink extends UploadDataSink {
        private final CountDownLatch mLatch = new CountDownLatch(1);
        private boolean mFinalChunk;
        private Exception mError;

        @Override
        public void onReadSucceeded(boolean finalChunk) {
            mFinalChunk = finalChunk;
            mLatch.countDown();
        }

        @Override
        public void onReadError(Exception exception) {
            mError = exception;
            mLatch.countDown();
        }

        @Override
        public void onRewindSucceeded() {
            mLatch.countDown();
        }

        @Override
        public void onRewindError(Exception exception) {
            mError = exception;
            mLatch.countDown();
        }

        boolean await() throws IOException {
            try {
                mLatch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
            if (mError != null) {
                throw new IOException("Upload data provider failed", mError);
            }
            return mFinalChunk;
        }
    }

    static class ResponseInfo extends UrlResponseInfo {
        private final List<String> mUrlChain;
        private final int mHttpStatusCode;
        private final String mHttpStatusText;
        private final List<Map.Entry<String, String>> mHeadersList = new ArrayList<>();
        private final Map<String, List<String>> mHeadersMap =
                new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        volatile long mReceivedByteCount;

        ResponseInfo(List<String> urlChain, int httpStatusCode, HttpURLConnection connection)
                throws IOException {
            mUrlChain = Collections.unmodifiableList(urlChain);
            mHttpStatusCode = httpStatusCode;
            String message = connection.getResponseMessage();
            mHttpStatusText = message != null ? message : "";
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The null key holds the status line.
                if (header.getKey() == null) {
                    continue;
                }
                for (String value : header.getValue()) {
                    mHeadersList.add(new AbstractMap.SimpleImmutableEntry<>(header.getKey(), value));
                    List<String> values = mHeadersMap.get(header.getKey());
                    if (values == null) {
                        values = new ArrayList<>();
                        mHeadersMap.put(header.getKey(), values);
                    }
                    values.add(value);
                }
            }
        }

        @Override
        public String getUrl() {
            return mUrlChain.get(mUrlChain.size() - 1);
        }

        @Override
        public List<String> getUrlChain() {
            return mUrlChain;
        }

        @Override
        public int getHttpStatusCode() {
            return mHttpStatusCode;
        }

        @Override
        public String getHttpStatusText() {
            return mHttpStatusText;
        }

        @Override
        public List<Map.Entry<String, String>> getAllHeadersAsList() {
            return Collections.unmodifiableList(mHeadersList);
        }

        @Override
        public Map<String, List<String>> getAllHeaders() {
            return Collections.unmodifiableMap(mHeadersMap);
        }

        @Override
        public boolean wasCached() {
            // Always false, unlike Cronet, which reports a response served from its HTTP cache.
            return false;
        }

        @Override
        public String getNegotiatedProtocol() {
            // Fixed value: Cronet reports the protocol actually negotiated, such as h2 or a QUIC
            // one.
            return "http/1.1";
        }

        @Override
        public String getProxyServer() {
            // Fixed empty: any proxy that HttpURLConnection used is not reported, unlike Cronet.
            return "";
        }

        @Override
        public long getReceivedByteCount() {
            return mReceivedByteCount;
        }

        @Override
        public String toString() {
            return "UrlResponseInfo@" + Integer.toHexString(hashCode()) + "[" + getUrl() + "]: status = "
                    + mHttpStatusCode + " " + mHttpStatusText;
        }
    }

    static class NetworkExceptionImpl extends NetworkException {
        private final int mErrorCode;

        NetworkExceptionImpl(String message, Throwable cause, int errorCode) {
            super(message, cause);
            mErrorCode = errorCode;
        }

        /**
         * Only Java exception types are mapped, so ERROR_NETWORK_CHANGED and
         * ERROR_INTERNET_DISCONNECTED are never produced, though Cronet reports both. As a result,
         * immediatelyRetryable is true here only for a connection reset.
         */
        static NetworkExceptionImpl from(Exception e) {
            final int code;
            if (e instanceof UnknownHostException) {
                code = ERROR_HOSTNAME_NOT_RESOLVED;
            } else if (e instanceof SocketTimeoutException) {
                code = ERROR_TIMED_OUT;
            } else if (e instanceof ConnectException) {
                code = ERROR_CONNECTION_REFUSED;
            } else if (e instanceof NoRouteToHostException) {
                code = ERROR_ADDRESS_UNREACHABLE;
            } else if (e instanceof EOFException) {
                code = ERROR_CONNECTION_CLOSED;
            } else if (e instanceof SocketException) {
                code = ERROR_CONNECTION_RESET;
            } else {
                code = ERROR_OTHER;
            }
            return new NetworkExceptionImpl("Exception in UrlRequest: " + e, e, code);
        }

        @Override
        public int getErrorCode() {
            return mErrorCode;
        }

        @Override
        public int getCronetInternalErrorCode() {
            // Always 0: there is no native net error code behind the failure, where Cronet gives
            // one.
            return 0;
        }

        @Override
        public boolean immediatelyRetryable() {
            return mErrorCode == ERROR_NETWORK_CHANGED || mErrorCode == ERROR_CONNECTION_RESET;
        }
    }

    static class CallbackExceptionImpl extends CallbackException {
        CallbackExceptionImpl(Throwable cause) {
            super("Exception received from UrlRequest.Callback", cause);
        }
    }

    /** Builds JavaUrlRequests; GET is the default method, as in Cronet. */
    public static class Builder extends ExperimentalUrlRequest.Builder {
        private final String mUrl;
        private final UrlRequest.Callback mCallback;
        private final Executor mExecutor;
        private final String mUserAgent;
        private final List<Map.Entry<String, String>> mHeaders = new ArrayList<>();
        private String mMethod = "GET";
        private UploadDataProvider mUploadDataProvider;

        Builder(String url, UrlRequest.Callback callback, Executor executor, String userAgent) {
            if (url == null || callback == null || executor == null) {
                throw new NullPointerException("URL, callback and executor are required.");
            }
            mUrl = url;
            mCallback = callback;
            mExecutor = executor;
            mUserAgent = userAgent;
        }

        @Override
        public ExperimentalUrlRequest.Builder setHttpMethod(String method) {
            if (method == null) {
                throw new NullPointerException("Method is required.");
            }
            mMethod = method;
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder addHeader(String header, String value) {
            if (header == null || value == null) {
                throw new NullPointerException("Invalid header.");
            }
            mHeaders.add(new AbstractMap.SimpleImmutableEntry<>(header, value));
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder disableCache() {
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder setPriority(int priority) {
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder setUploadDataProvider(UploadDataProvider uploadDataProvider,
                                                                    Executor executor) {
            if (uploadDataProvider == null || executor == null) {
                throw new NullPointerException("Upload data provider and executor are required.");
            }
            // The executor is checked for null and then dropped. Cronet calls the provider on that
            // executor, but here the provider is called on the thread running connect().
            mUploadDataProvider = uploadDataProvider;
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder allowDirectExecutor() {
            // Ignored: without this call Cronet fails a request whose executor runs tasks inline,
            // but here any executor is accepted.
            return this;
        }

        @Override
        public ExperimentalUrlRequest build() {
            boolean hasUserAgent = false;
            boolean hasContentType = false;
            for (Map.Entry<String, String> header : mHeaders) {
                hasUserAgent |= header.getKey().equalsIgnoreCase("User-Agent");
                hasContentType |= header.getKey().equalsIgnoreCase("Content-Type");
            }
            if (mUploadDataProvider != null && !hasContentType) {
                throw new IllegalArgumentException("Requests with upload data must have a Content-Type.");
            }
            final List<Map.Entry<String, String>> headers = new ArrayList<>(mHeaders);
            if (!hasUserAgent && mUserAgent != null) {
                headers.add(new AbstractMap.SimpleImmutableEntry<>("User-Agent", mUserAgent));
            }
            return new JavaUrlRequest(mUrl, mCallback, mExecutor, mMethod, headers, mUploadDataProvider);
        }
    }
}
