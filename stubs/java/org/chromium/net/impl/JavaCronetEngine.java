/*
 * Stand-in (see JavaCronetProvider): an engine whose requests run over HttpURLConnection, each on
 * the executor that the caller hands in.
 */
package org.chromium.net.impl;

import org.chromium.net.BidirectionalStream;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.UrlRequest;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.util.concurrent.Executor;

public class JavaCronetEngine extends ExperimentalCronetEngine {
    private final String mUserAgent;

    public JavaCronetEngine(String userAgent) {
        mUserAgent = userAgent;
    }

    @Override
    public ExperimentalUrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback,
                                                              Executor executor) {
        return new JavaUrlRequest.Builder(url, callback, executor, mUserAgent);
    }

    @Override
    public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(
            String url, BidirectionalStream.Callback callback, Executor executor) {
        throw new UnsupportedOperationException("Bidirectional streams are not supported");
    }

    @Override
    public String getVersionString() {
        return "Cronet/" + org.chromium.net.ApiVersion.getCronetVersion() + "@HttpURLConnection";
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void startNetLogToFile(String fileName, boolean logAll) {
    }

    @Override
    public void stopNetLog() {
    }

    @Override
    public byte[] getGlobalMetricsDeltas() {
        return new byte[0];
    }

    /**
     * Unlike Cronet's engines, which return a connection that runs through the engine, this
     * returns the platform's own connection with only the User-Agent set.
     */
    @Override
    public URLConnection openConnection(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setRequestProperty("User-Agent", mUserAgent);
        return connection;
    }

    @Override
    public URLStreamHandlerFactory createURLStreamHandlerFactory() {
        // Cronet's engines return a factory for URL.setURLStreamHandlerFactory here instead of
        // throwing.
        throw new UnsupportedOperationException("URLStreamHandlerFactory is not supported");
    }
}
