/*
 * Keeps OAuth2 tokens on the device and hands them out, refreshing them when they are close to
 * expiry. A login or refresh runs an OAuth2LoginSession, stores access, id and refresh tokens in
 * three separate encrypted preference stores, and records an absolute expiry time in plain
 * preferences. Login and logout emit a snapshot of all three tokens on credentialsDidChangeFlow,
 * and a refresh emits one only if some token changed. The username comes from decoding the
 * configured token's JWT payload and walking a key/index path into it.
 */
package fi.selbenix.maggio.library.login.oauth2

import android.content.Context

import androidx.core.content.edit

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.utils.EncryptedSharedPreferencesUtilsKt
import fi.selbenix.common.utils.TemporaryObjectHolder
import fi.selbenix.maggio.library.entitlements.Jwt
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.io.model.OAuth2Config.UsernameToken
import fi.selbenix.maggio.library.standalone.R

import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow

public class OAuth2LoginManager(
    context: Context,
    private val config: OAuth2Config,
    private val urlFactory: UrlAsyncFactory,
    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?,
    private val scope: CoroutineScope
) {
    /**
     * Set when a login starts and cleared once that session has returned tokens.
     */
    private var session: OAuth2LoginSession? = null

    /**
     * Built with no replay, so a collector only sees changes emitted after it subscribes.
     */
    private val _credentialsDidChangeFlow = MutableSharedFlow<OAuth2Credentials>()
    public val credentialsDidChangeFlow: MutableSharedFlow<OAuth2Credentials> = _credentialsDidChangeFlow

    private val scheme = context.getString(R.string.m_login_url_scheme)

    /**
     * This plain store holds only the expiry time, as epoch milliseconds written as a string.
     */
    private val sharedPreferences = context.getSharedPreferences("oauth2", Context.MODE_PRIVATE)

    private val prefsForAccessToken =
        OAuth2EncryptedAccess<OAuth2TokenType.Access>(EncryptedSharedPreferencesUtilsKt.getOrMigratePreferences(context, "oauth2.access"))
    private val prefsForIdToken =
        OAuth2EncryptedAccess<OAuth2TokenType.Id>(EncryptedSharedPreferencesUtilsKt.getOrMigratePreferences(context, "oauth2.id"))
    private val prefsForRefreshToken =
        OAuth2EncryptedAccess<OAuth2TokenType.Refresh>(EncryptedSharedPreferencesUtilsKt.getOrMigratePreferences(context, "oauth2.refresh"))

    public fun getCurrentAccessToken(): String? {
        return prefsForAccessToken.read()?.raw
    }

    public fun getUserName(): String? {
        try {
            // A null usernameSource means no username is configured, so the result is null.
            val (from, key) = config.usernameSource ?: return null
            val raw = when (from) {
                UsernameToken.ACCESS -> prefsForAccessToken.read()
                UsernameToken.ID -> prefsForIdToken.read()
            }?.raw ?: return null
            // For example, the path [Key("user"), Key("name")] reads payload.user.name. A value
            // that is not a String becomes null through the as? cast.
            val name = walkObject(Jwt.payload(raw) ?: return null, key)
            return name as? String
        } catch (error: Throwable) {
            Log.error("Error getting username: " + error.toString())
            return null
        }
    }

    public fun hasAccessToken(): Boolean {
        return prefsForAccessToken.read() != null
    }

    public fun hasIdToken(): Boolean {
        return prefsForIdToken.read() != null
    }

    public fun logOut() {
        deleteData()
        // The tokens are deleted right away. The emit is launched in the background, and its
        // snapshot is read after the delete, so it carries only nulls unless a new login has
        // written tokens in between.
        launchWithOuterScope(scope) { emitChangedCredentials() }
    }

    public fun login(context: Context): Job {
        return launchWithOuterScope(scope) {
            try {
                OAuth2LoginSession(
                    config,
                    scheme,
                    urlFactory,
                    privacyPolicyConsent
                ).also { loginSession ->
                    this@OAuth2LoginManager.session = loginSession
                    TemporaryObjectHolder.INSTANCE.save("Oauth2Session", loginSession)
                    TemporaryObjectHolder.INSTANCE.save("Oauth2LoginInProgress", true)
                    loginSession.login(context).also {
                        session = null
                        // An access token is required, while the id and refresh tokens are written
                        // only when the response includes them.
                        prefsForAccessToken.write(it.accessToken)
                        it.idToken?.let { prefsForIdToken.write(it) }
                        it.refreshToken?.let { prefsForRefreshToken.write(it) }
                        // Stored as an absolute time: expiresIn 3600 at time T gives T + 3,600,000
                        // ms.
                        setExpirationDate(
                            makeExpirationDate(it.expiresIn)
                        )
                        Log.info("Logged in successfully")
                        emitChangedCredentials()
                    }
                }
            } catch (error: Throwable) {
                Log.error("Error logging in: " + error.toString())
                // A failed login wipes every stored token, including those from an earlier
                // successful login, and emits nothing.
                deleteData()
            }
        }
    }

    private suspend fun emitChangedCredentials() {
        return _credentialsDidChangeFlow.emit(
            OAuth2Credentials(
                prefsForAccessToken.read(),
                prefsForIdToken.read(),
                prefsForRefreshToken.read()
            )
        )
    }

    public suspend fun accessToken(): String? {
        val token = prefsForAccessToken.read() ?: return null
        val expiration = getExpirationDate()
        // if we can determine that we have expired or expire within a minute, then refresh
        if (expiration != null && expiration.time - System.currentTimeMillis() < 1000 * 60 && hasRefreshToken()) {
            refresh()
            // The value is read again because refresh may have replaced it. If the refresh failed,
            // the old token comes back.
            return prefsForAccessToken.read()?.raw
        } else {
            // either we cannot determine that the token has expired, or it hasn't
            return token.raw
        }
    }

    public suspend fun refresh() {
        // This throws outside the try block, so the caller sees the failure.
        val token = prefsForRefreshToken.read() ?: error("No refresh token")
        try {
            val refreshSession = OAuth2LoginSession(
                config,
                scheme,
                urlFactory,
                privacyPolicyConsent
            )
            // Tokens are compared by raw string, so a response that repeats the stored tokens
            // writes nothing and emits no event.
            var emit = false
            val res = refreshSession.refresh(token)
            res.accessToken?.let {
                if (prefsForAccessToken.read()?.raw != it.raw) {
                    prefsForAccessToken.write(it)
                    emit = true
                }
            }
            res.idToken?.let {
                if (prefsForIdToken.read()?.raw != it.raw) {
                    prefsForIdToken.write(it)
                    emit = true
                }
            }
            res.refreshToken?.let {
                if (prefsForRefreshToken.read()?.raw != it.raw) {
                    prefsForRefreshToken.write(it)
                    emit = true
                }
            }
            // The expiry is updated whenever the response carries expiresIn, even when no token
            // changed.
            res.expiresIn?.let { setExpirationDate(makeExpirationDate(it.toInt())) }
            if (emit) {
                emitChangedCredentials()
            }
        } catch (error: Throwable) {
            // Errors are logged and swallowed, and the tokens already stored are left as they
            // were.
            Log.error("Error refreshing OAuth2 tokens: " + error.toString())
        }
    }

    /**
     * The stored expiry time is left in place. accessToken returns null before reading it when no
     * access token exists.
     */
    private fun deleteData() {
        prefsForAccessToken.delete()
        prefsForIdToken.delete()
        prefsForRefreshToken.delete()
    }

    public suspend fun idToken(): String? {
        val token = prefsForIdToken.read() ?: return null
        val payload = Jwt.payload(token.raw) ?: return null
        // The JWT exp claim is in epoch seconds and is scaled to milliseconds. A missing or zero
        // exp makes idToken return null even though a token is stored.
        val expiration = payload.optLong("exp", 0).let {
            if (it > 0) {
                Date(it * 1000)
            } else {
                null
            }
        } ?: return null
        // if we can determine that we have expired or expire within a minute, then refresh
        if (expiration.time - Date().time < 1000 * 60 && hasRefreshToken()) {
            refresh()
            return prefsForIdToken.read()?.raw
        } else {
            // either we cannot determine that the token has expired, or it hasn't
            return token.raw
        }
    }

    private fun getExpirationDate(): Date? {
        // The value is parsed with toLong, so a stored string that is not a number throws here.
        return sharedPreferences.getString("OAuth2LoginManager.ExpiresIn", null)?.toLong()?.let {
            Date(it)
        }
    }

    private fun hasRefreshToken(): Boolean {
        return prefsForRefreshToken.read() != null
    }

    private fun makeExpirationDate(expiresInSeconds: Int): Date {
        // Multiplying by 1000L keeps the product in Long, because a large Int count of seconds
        // times 1000 would overflow Int.
        return Date(System.currentTimeMillis() + expiresInSeconds * 1000L)
    }

    private fun setExpirationDate(date: Date?) {
        sharedPreferences.edit {
            // On Android, putting a null string removes the key, so a null date clears the stored
            // expiry.
            putString("OAuth2LoginManager.ExpiresIn", date?.time?.toString())
        }
    }
}

/**
 * Follows the configured username path into the token payload: a key steps into an object, an
 * index into an array. Null when a step finds nothing.
 */
private fun walkObject(root: JSONObject, path: List<OAuth2Config.UsernamePathElement>): Any? {
    var current: Any? = root
    for (element in path) {
        // A step applied to the wrong container type, such as an Index on an object, yields null.
        // A missing key or out-of-range index also yields null through opt. A JSON null value is
        // JSONObject.NULL, which is not null, so the walk continues past it.
        current = when (element) {
            is OAuth2Config.UsernamePathElement.Key -> (current as? JSONObject)?.opt(element.key)
            is OAuth2Config.UsernamePathElement.Index -> (current as? JSONArray)?.opt(element.index)
        } ?: return null
    }
    // An empty path returns the whole payload object.
    return current
}
