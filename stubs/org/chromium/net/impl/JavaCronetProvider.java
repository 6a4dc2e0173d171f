// Stand-in for Cronet's Java implementation, over java.net.HttpURLConnection: the provider. The API's
// CronetProvider.getAllProviders(context), and with it CronetEngine.Builder(context), finds it by this
// class name; callers may also build it directly.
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
        return new CronetEngine.Builder(new HttpEngineBuilder(mContext));
    }

    /** The API's name for the provider written in Java, which it ranks below any native one. */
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
