// Stand-in for Cronet's Java implementation, over java.net.HttpURLConnection: the builder behind
// CronetEngine.Builder. Options that HttpURLConnection has no way to honour are accepted and ignored;
// each says so below.
package org.chromium.net.impl;

import android.content.Context;
import java.util.Date;
import java.util.Set;
import org.chromium.net.ApiVersion;
import org.chromium.net.CronetEngine;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ICronetEngineBuilder;

final class HttpEngineBuilder extends ICronetEngineBuilder {

    private final Context context;
    private final PublicKeyPins pins = new PublicKeyPins();
    private String userAgent;

    HttpEngineBuilder(Context context) {
        this.context = context;
    }

    /** Enforced: see PublicKeyPins. */
    @Override
    public ICronetEngineBuilder addPublicKeyPins(String hostName, Set<byte[]> pinsSha256, boolean includeSubdomains, Date expirationDate) {
        pins.add(hostName, pinsSha256, includeSubdomains, expirationDate);
        return this;
    }

    /**
     * Ignored: HttpURLConnection cannot tell a user-added trust anchor from a system one, so pins
     * are enforced for every chain.
     */
    @Override
    public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) {
        return this;
    }

    /** Ignored: HttpURLConnection speaks HTTP/1.1 only. */
    @Override
    public ICronetEngineBuilder enableHttp2(boolean value) {
        return this;
    }

    /** Ignored: HttpURLConnection has no QUIC. */
    @Override
    public ICronetEngineBuilder enableQuic(boolean value) {
        return this;
    }

    /** Ignored: HttpURLConnection has no QUIC. */
    @Override
    public ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) {
        return this;
    }

    /** Ignored: HttpURLConnection has no SDCH. */
    @Override
    public ICronetEngineBuilder enableSdch(boolean value) {
        return this;
    }

    /**
     * Ignored: HttpURLConnection has no Brotli decoder, so "br" is never offered to servers and
     * bodies come as the server sends them.
     */
    @Override
    public ICronetEngineBuilder enableBrotli(boolean value) {
        return this;
    }

    /**
     * Ignored: HttpURLConnection has no cache of its own per engine (java.net.ResponseCache is one
     * for the whole process), so every request goes to the network and wasCached() is false.
     */
    @Override
    public ICronetEngineBuilder enableHttpCache(int cacheMode, long maxSize) {
        return this;
    }

    /** Ignored: the storage path only holds the HTTP cache, which this stand-in has not got. */
    @Override
    public ICronetEngineBuilder setStoragePath(String value) {
        return this;
    }

    /** Ignored: there are no experimental options over HttpURLConnection. */
    @Override
    public ICronetEngineBuilder setExperimentalOptions(String options) {
        return this;
    }

    /** Ignored: there is no native library to load. */
    @Override
    public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) {
        return this;
    }

    /** Sent on every UrlRequest that sets no User-Agent header of its own. */
    @Override
    public ICronetEngineBuilder setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    @Override
    public String getDefaultUserAgent() {
        return context.getPackageName() + " Cronet/" + ApiVersion.getCronetVersion();
    }

    @Override
    public ExperimentalCronetEngine build() {
        return new HttpEngine(userAgent != null ? userAgent : getDefaultUserAgent(), pins.copy());
    }
}
