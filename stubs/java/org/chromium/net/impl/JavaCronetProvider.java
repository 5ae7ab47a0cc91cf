/*
 * Stand-in for Cronet's Java provider (org.chromium.net.impl.JavaCronetProvider from cronet-fallback,
 * which no registry serves). cronet-api looks it up by this name; the app also builds it directly
 * when the Play services provider cannot be installed. Requests run over HttpURLConnection.
 */
package org.chromium.net.impl;

import android.content.Context;

import org.chromium.net.ApiVersion;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetProvider;

public class JavaCronetProvider extends CronetProvider {

    public JavaCronetProvider(Context context) {
        super(context);
    }

    @Override
    public CronetEngine.Builder createBuilder() {
        return new CronetEngine.Builder(new JavaCronetEngineBuilder(mContext));
    }

    @Override
    public String getName() {
        return CronetProvider.PROVIDER_NAME_FALLBACK;
    }

    @Override
    public String getVersion() {
        return ApiVersion.getCronetVersion();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
