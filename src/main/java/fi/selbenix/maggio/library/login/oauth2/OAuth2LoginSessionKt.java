/*
 * Builds the PKCE pair for an OAuth2 authorization-code login, following the S256 method.
 * generateCodeVerifier makes a random URL-safe string. Passing that string to
 * generateCodeChallenge gives its SHA-256 hash, encoded as unpadded base64url.
 */
package fi.selbenix.maggio.library.login.oauth2;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

public final class OAuth2LoginSessionKt {
    static final String generateCodeChallenge(String str) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        Charset forName = Charset.forName("US-ASCII");
        forName.getClass();
        // The verifier uses only base64url characters, so ASCII encoding keeps every character as
        // one byte.
        byte[] bytes = str.getBytes(forName);
        bytes.getClass();
        MessageDigest instance = MessageDigest.getInstance("SHA-256");
        instance.getClass();
        instance.update(bytes, 0, bytes.length);
        byte[] digest = instance.digest();
        digest.getClass();
        // A 32-byte digest encodes to 43 characters, because the '=' padding is dropped.
        String encodeToString = Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        encodeToString.getClass();
        return encodeToString;
    }

    static final String generateCodeVerifier() throws UnsupportedEncodingException {
        SecureRandom secureRandom = new SecureRandom();
        // 32 random bytes become 43 base64url characters (256 bits / 6 bits per character = 42.7,
        // rounded up).
        byte[] randomBytes = new byte[32];
        secureRandom.nextBytes(randomBytes);
        String encodeToString = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes);
        encodeToString.getClass();
        return encodeToString;
    }
}
