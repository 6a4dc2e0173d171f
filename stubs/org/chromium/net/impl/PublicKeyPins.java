// Stand-in for Cronet's Java implementation, over java.net.HttpURLConnection: the public key pins of an
// engine. A pinned host's TLS chain must hold a certificate whose SubjectPublicKeyInfo has one of the
// pinned SHA-256 hashes; the check runs in the trust manager of the engine's own SSLSocketFactory, so a
// chain that fails it ends the handshake before any request byte is sent.
package org.chromium.net.impl;

import java.net.IDN;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

final class PublicKeyPins {

    private static final class Pin {
        final Set<ByteBuffer> hashes;
        final boolean includeSubdomains;
        final Date expiration;

        Pin(Set<ByteBuffer> hashes, boolean includeSubdomains, Date expiration) {
            this.hashes = hashes;
            this.includeSubdomains = includeSubdomains;
            this.expiration = expiration;
        }
    }

    private final Map<String, Pin> byHost = new HashMap<>();
    private SSLSocketFactory socketFactory;

    void add(String hostName, Set<byte[]> pinsSha256, boolean includeSubdomains, Date expirationDate) {
        if (hostName == null) throw new NullPointerException("The hostname cannot be null");
        if (pinsSha256 == null) throw new NullPointerException("The set of SHA256 pins cannot be null");
        if (expirationDate == null) throw new NullPointerException("The pin expiration date cannot be null");
        Set<ByteBuffer> hashes = new HashSet<>();
        for (byte[] pin : pinsSha256) {
            if (pin == null || pin.length != 32) {
                throw new IllegalArgumentException("Public key pin is invalid");
            }
            hashes.add(ByteBuffer.wrap(pin.clone()));
        }
        byHost.put(canonicalHost(hostName), new Pin(hashes, includeSubdomains, new Date(expirationDate.getTime())));
    }

    PublicKeyPins copy() {
        PublicKeyPins copy = new PublicKeyPins();
        copy.byHost.putAll(byHost);
        return copy;
    }

    boolean isEmpty() {
        return byHost.isEmpty();
    }

    /** The engine's TLS socket factory: the platform's trust, plus the pin check. */
    synchronized SSLSocketFactory socketFactory() {
        if (socketFactory == null) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                X509TrustManager platform = null;
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        platform = (X509TrustManager) manager;
                        break;
                    }
                }
                if (platform == null) throw new IllegalStateException("No X509TrustManager on this platform");
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] {new PinningTrustManager(platform)}, null);
                socketFactory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return socketFactory;
    }

    /** The pin that covers host, if any: the host's own, else a parent's that includes subdomains. */
    private Pin pinFor(String host) {
        String name = canonicalHost(host);
        Pin own = byHost.get(name);
        if (own != null) return live(own);
        for (int dot = name.indexOf('.'); dot >= 0; dot = name.indexOf('.', dot + 1)) {
            Pin parent = byHost.get(name.substring(dot + 1));
            if (parent != null && parent.includeSubdomains) return live(parent);
        }
        return null;
    }

    private static Pin live(Pin pin) {
        return pin.expiration.after(new Date()) ? pin : null;
    }

    /**
     * Throws unless the chain, or the trust anchor that issued its last certificate, holds a pinned
     * key. A host without a live pin passes.
     */
    void check(String host, X509Certificate[] chain, X509Certificate[] anchors) throws CertificateException {
        if (host == null) return;
        Pin pin = pinFor(host);
        if (pin == null) return;
        List<X509Certificate> candidates = new ArrayList<>(List.of(chain));
        if (chain.length > 0) {
            X509Certificate last = chain[chain.length - 1];
            for (X509Certificate anchor : anchors) {
                if (anchor.getSubjectX500Principal().equals(last.getIssuerX500Principal())) {
                    candidates.add(anchor);
                }
            }
        }
        for (X509Certificate certificate : candidates) {
            if (pin.hashes.contains(ByteBuffer.wrap(sha256(certificate.getPublicKey().getEncoded())))) {
                return;
            }
        }
        throw new CertificateException("Public key pinning failure for " + host + ": no pinned key in the certificate chain");
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String canonicalHost(String host) {
        String name = host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
        return IDN.toASCII(name).toLowerCase(Locale.ROOT);
    }

    private final class PinningTrustManager extends X509ExtendedTrustManager {
        private final X509TrustManager platform;

        PinningTrustManager(X509TrustManager platform) {
            this.platform = platform;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            if (platform instanceof X509ExtendedTrustManager) {
                ((X509ExtendedTrustManager) platform).checkServerTrusted(chain, authType, socket);
            } else {
                platform.checkServerTrusted(chain, authType);
            }
            SSLSession session = socket instanceof SSLSocket ? ((SSLSocket) socket).getHandshakeSession() : null;
            check(session != null ? session.getPeerHost() : null, chain, platform.getAcceptedIssuers());
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            if (platform instanceof X509ExtendedTrustManager) {
                ((X509ExtendedTrustManager) platform).checkServerTrusted(chain, authType, engine);
            } else {
                platform.checkServerTrusted(chain, authType);
            }
            check(engine != null ? engine.getPeerHost() : null, chain, platform.getAcceptedIssuers());
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // No peer host is known here, so no pin applies.
            platform.checkServerTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            platform.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            platform.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platform.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return platform.getAcceptedIssuers();
        }
    }
}
