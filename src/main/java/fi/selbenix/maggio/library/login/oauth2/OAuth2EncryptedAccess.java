/*
 * Stores one OAuth2 token as its raw string in the given SharedPreferences under the key "token",
 * so each preferences instance holds at most one token. write replaces it, read rebuilds a token
 * from it, and delete removes it.
 */
package fi.selbenix.maggio.library.login.oauth2;

import android.content.SharedPreferences;

public final class OAuth2EncryptedAccess<Type extends OAuth2TokenType> {
    public static final int $stable = 8;
    private final SharedPreferences prefs;

    public OAuth2EncryptedAccess(SharedPreferences prefs) {
        prefs.getClass();
        this.prefs = prefs;
    }

    public final void write(OAuth2Token<Type> oAuth2Token) {
        oAuth2Token.getClass();
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.getClass();
        edit.putString("token", oAuth2Token.getRaw());
        // apply() writes to disk asynchronously, but a later read on the same preferences already
        // sees the new value.
        edit.apply();
    }

    public final OAuth2Token<Type> read() {
        // Yields null when nothing has been written yet or after delete.
        String string = this.prefs.getString("token", null);
        if (string != null) {
            return new OAuth2Token<>(string);
        }
        return null;
    }

    public final void delete() {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.getClass();
        edit.remove("token");
        edit.apply();
    }
}
