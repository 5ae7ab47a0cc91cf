/*
 * Stand-in (see JavaCronetProvider): the engine builder behind CronetEngine.Builder. It keeps the
 * user agent; HTTP/2, QUIC, Brotli, the disk cache and public key pins are accepted and not used,
 * since HttpURLConnection has none of them.
 */
package org.chromium.net.impl;

import android.content.Context;

import org.chromium.net.CronetEngine;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ICronetEngineBuilder;

import java.util.Date;
import java.util.Set;

public class JavaCronetEngineBuilder extends ICronetEngineBuilder {
    private String mUserAgent;

    public JavaCronetEngineBuilder(Context context) {
    }

    /**
     * Unlike Cronet's builder, nothing is checked: a null host, null pins or a pin of the wrong
     * length is not rejected.
     */
    @Override
    public ICronetEngineBuilder addPublicKeyPins(String hostName, Set<byte[]> pinsSha256,
                                                 boolean includeSubdomains, Date expirationDate) {
        return this;
    }

    @Override
    public ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) {
        return this;
    }

    @Override
    public ICronetEngineBuilder enableHttp2(boolean value) {
        return this;
    }

    /**
     * Cronet throws here for a disk cache mode when no storage path is set; this stub does not.
     */
    @Override
    public ICronetEngineBuilder enableHttpCache(int cacheMode, long maxSize) {
        return this;
    }

    @Override
    public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) {
        return this;
    }

    @Override
    public ICronetEngineBuilder enableQuic(boolean value) {
        return this;
    }

    @Override
    public ICronetEngineBuilder enableSdch(boolean value) {
        return this;
    }

    @Override
    public ICronetEngineBuilder setExperimentalOptions(String options) {
        return this;
    }

    @Override
    public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) {
        return this;
    }

    @Override
    public ICronetEngineBuilder setStoragePath(String value) {
        return this;
    }

    @Override
    public ICronetEngineBuilder setUserAgent(String userAgent) {
        mUserAgent = userAgent;
        return this;
    }

    @Override
    public String getDefaultUserAgent() {
        String agent = System.getProperty("http.agent");
        return agent != null ? agent : "Cronet/" + org.chromium.net.ApiVersion.getCronetVersion();
    }

    @Override
    public ExperimentalCronetEngine build() {
        return new JavaCronetEngine(mUserAgent != null ? mUserAgent : getDefaultUserAgent());
    }
}
