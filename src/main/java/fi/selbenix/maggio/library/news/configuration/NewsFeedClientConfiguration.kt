/*
 * Holds the settings for one news feed client: its URL, whether and how an authorization header is
 * sent and refreshed, optional merge and display settings, a background-refresh flag, and store
 * keys that trigger a refresh. A JSON-mapped Raw is turned into this class by fromRaw, which
 * checks the two auth flags and folds them, with the token source string, into a single
 * AuthRefreshMode. The class and its nested auth types implement Parcelable by hand, so each
 * writeToParcel must write fields in exactly the order its matching createFromParcel reads them.
 * The sendAuthorizationHeader and skipHiddenRefresh getters turn the mode back into the booleans
 * that callers check.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log

data class NewsFeedClientConfiguration(
    val url: String,
    val authRefreshMode: AuthRefreshMode = AuthRefreshMode.NoAuthorization,
    val mergeConfig: NewsFeedMergeConfiguration? = null,
    val skipBackgroundRefresh: Boolean = false,
    var articlesDisplayConfiguration: NewsArticlesDisplayConfiguration? = null,
    val triggerRefreshOnStoreKeys: Set<String>,
) : Parcelable {

    /**
     * Parcels as its constant name; reading uses valueOf, so an unknown name throws
     * IllegalArgumentException and a null string fails on the !! assertion.
     */
    enum class AuthTokenSource : Parcelable {
        RICHIE_TOKEN,
        OAUTH2_ID,
        OAUTH2_ACCESS;

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
        }

        /**
         * Naming the companion CREATOR gives the enum a static CREATOR field, which is what
         * Android's reflective Parcelable lookup expects.
         */
        companion object CREATOR : Parcelable.Creator<AuthTokenSource> {
            override fun createFromParcel(parcel: Parcel): AuthTokenSource {
                return AuthTokenSource.valueOf(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<AuthTokenSource?> {
                return arrayOfNulls(size)
            }
        }
    }

    sealed class AuthRefreshMode : Parcelable {
        object NoAuthorization : AuthRefreshMode() {
            @JvmField
            val CREATOR: Parcelable.Creator<NoAuthorization> = Creator()

            override fun describeContents(): Int {
                return 0
            }

            /**
             * Writes a placeholder int so the object still has a payload; its Creator reads that
             * int and discards it, keeping reads and writes in step.
             */
            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(1)
            }

            class Creator : Parcelable.Creator<NoAuthorization> {
                override fun createFromParcel(parcel: Parcel): NoAuthorization {
                    parcel.readInt()
                    return NoAuthorization
                }

                override fun newArray(size: Int): Array<NoAuthorization?> {
                    return arrayOfNulls(size)
                }
            }
        }

        data class SendAuthorization(
            val source: AuthTokenSource,
        ) : AuthRefreshMode() {
            override fun describeContents(): Int {
                return 0
            }

            /**
             * The payload is only the token source's name, which AuthTokenSource.CREATOR reads
             * back in createFromParcel.
             */
            override fun writeToParcel(parcel: Parcel, flags: Int) {
                source.writeToParcel(parcel, flags)
            }

            /**
             * As with the enum, a companion named CREATOR becomes the static CREATOR field that
             * readParcelable finds through the class name written by writeParcelable.
             */
            companion object CREATOR : Parcelable.Creator<SendAuthorization> {
                override fun createFromParcel(parcel: Parcel): SendAuthorization {
                    return SendAuthorization(AuthTokenSource.CREATOR.createFromParcel(parcel))
                }

                override fun newArray(size: Int): Array<SendAuthorization?> {
                    return arrayOfNulls(size)
                }
            }
        }

        data class SendAuthorizationNoHiddenRefresh(
            val source: AuthTokenSource,
        ) : AuthRefreshMode() {
            override fun describeContents(): Int {
                return 0
            }

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                source.writeToParcel(parcel, flags)
            }

            companion object CREATOR : Parcelable.Creator<SendAuthorizationNoHiddenRefresh> {
                override fun createFromParcel(parcel: Parcel): SendAuthorizationNoHiddenRefresh {
                    return SendAuthorizationNoHiddenRefresh(AuthTokenSource.CREATOR.createFromParcel(parcel))
                }

                override fun newArray(size: Int): Array<SendAuthorizationNoHiddenRefresh?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * The when is exhaustive over the sealed class, so adding a new mode will not compile until it
     * is handled here. This is true for both sending modes.
     */
    val sendAuthorizationHeader: Boolean
        get() {
            return when (this.authRefreshMode) {
                AuthRefreshMode.NoAuthorization -> false
                is AuthRefreshMode.SendAuthorization -> true
                is AuthRefreshMode.SendAuthorizationNoHiddenRefresh -> true
            }
        }

    /**
     * Only SendAuthorizationNoHiddenRefresh gives true; NoAuthorization never skips, because it
     * sends no header at all.
     */
    val skipHiddenRefresh: Boolean
        get() {
            return when (this.authRefreshMode) {
                AuthRefreshMode.NoAuthorization -> false
                is AuthRefreshMode.SendAuthorization -> false
                is AuthRefreshMode.SendAuthorizationNoHiddenRefresh -> true
            }
        }

    override fun describeContents(): Int = 0

    /**
     * Write order: url, auth mode (with its class name), a 0/1 presence flag plus the merge
     * config, the skip flag as 0/1, a presence flag plus the display config, then the key count
     * and each key. Creator.createFromParcel must mirror this order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.url)
        parcel.writeParcelable(this.authRefreshMode, flags)
        if (this.mergeConfig == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            this.mergeConfig.writeToParcel(parcel, flags)
        }
        parcel.writeInt(if (this.skipBackgroundRefresh) 1 else 0)

        if (this.articlesDisplayConfiguration == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The property is a var, so the null check above cannot smart-cast it; the safe call
            // is needed here.
            this.articlesDisplayConfiguration?.writeToParcel(parcel, flags)
        }

        // The size prefix lets the reader know how many strings follow. For example, {"a","b"} is
        // written as 2, "a", "b".
        parcel.writeInt(this.triggerRefreshOnStoreKeys.size)
        this.triggerRefreshOnStoreKeys.forEach {
            parcel.writeString(it)
        }
    }

    class Creator : Parcelable.Creator<NewsFeedClientConfiguration> {
        /**
         * Reads fields in the same order they were written. Keys go into a LinkedHashSet, so
         * {"a","b"} comes back with the same iteration order.
         */
        override fun createFromParcel(parcel: Parcel): NewsFeedClientConfiguration {
            return NewsFeedClientConfiguration(
                url = parcel.readString()!!,
                authRefreshMode = parcel.readParcelable<AuthRefreshMode>(NewsFeedClientConfiguration::class.java.classLoader)!!,
                mergeConfig = if (parcel.readInt() == 0) null else NewsFeedMergeConfiguration.CREATOR.createFromParcel(parcel),
                skipBackgroundRefresh = parcel.readInt() != 0,
                articlesDisplayConfiguration = if (parcel.readInt() != 0) NewsArticlesDisplayConfiguration.CREATOR.createFromParcel(parcel) else null,
                triggerRefreshOnStoreKeys = 0.until(parcel.readInt()).mapTo(LinkedHashSet()) { parcel.readString()!! },

            )
        }

        override fun newArray(size: Int): Array<NewsFeedClientConfiguration?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewsFeedClientConfiguration> = Creator()

        /**
         * Returns null only for the contradictory flag combination; an unknown token source string
         * is logged and replaced rather than rejected.
         */
        fun fromRaw(raw: Raw): NewsFeedClientConfiguration? {
            val tokenSource = when (raw.authorizationHeaderTokenSource) {
                // A missing value falls back to RICHIE_TOKEN silently, while unrecognized strings
                // log a warning first. The source is resolved even when no header will be sent, in
                // which case it goes unused.
                null -> AuthTokenSource.RICHIE_TOKEN
                "richie_token" -> AuthTokenSource.RICHIE_TOKEN
                "oauth2_access" -> AuthTokenSource.OAUTH2_ACCESS
                "oauth2_id" -> AuthTokenSource.OAUTH2_ID
                else -> {
                    Log.warn("Invalid authorization_header_token_source value ${raw.authorizationHeaderTokenSource}, defaulting to richie_token")
                    AuthTokenSource.RICHIE_TOKEN
                }
            }

            // Asking to skip the authenticated hidden refresh without sending a header makes no
            // sense, so the whole feed configuration is dropped.
            if (!raw.sendAuthorizationHeader && raw.skipAuthenticatedHiddenRefresh) {
                Log.warn("Invalid configuration for feed: send_authorization_header was false but skip_authenticated_hidden_refresh was true")
                return null
            }

            // Maps the flag pair to a mode. For example, send=true with skip=false becomes
            // SendAuthorization(tokenSource), and send=true with skip=true becomes
            // SendAuthorizationNoHiddenRefresh. The false/true pair was already rejected above.
            val authRefreshMode = when {
                !raw.sendAuthorizationHeader && !raw.skipAuthenticatedHiddenRefresh -> AuthRefreshMode.NoAuthorization
                raw.sendAuthorizationHeader && raw.skipAuthenticatedHiddenRefresh -> AuthRefreshMode.SendAuthorizationNoHiddenRefresh(tokenSource)
                else -> AuthRefreshMode.SendAuthorization(tokenSource)
            }

            // A missing trigger_refresh_on_store_keys becomes an empty set, so the non-null field
            // always holds a value.
            return NewsFeedClientConfiguration(
                url = raw.url,
                authRefreshMode = authRefreshMode,
                mergeConfig = raw.mergeConfig,
                skipBackgroundRefresh = raw.skipBackgroundRefresh,
                articlesDisplayConfiguration = raw.articlesDisplayConfiguration,
                triggerRefreshOnStoreKeys = raw.triggerRefreshOnStoreKeys.orEmpty(),
            )
        }
    }

    data class Raw(
        @SerializedName("url")
        val url: String,
        @SerializedName("merge")
        val mergeConfig: NewsFeedMergeConfiguration? = null,
        @SerializedName("send_authorization_header")
        val sendAuthorizationHeader: Boolean = false,
        @SerializedName("skip_background_refresh")
        val skipBackgroundRefresh: Boolean = false,
        @SerializedName("skip_authenticated_hidden_refresh")
        val skipAuthenticatedHiddenRefresh: Boolean = false,
        @SerializedName("authorization_header_token_source")
        val authorizationHeaderTokenSource: String? = null,
        @SerializedName("trigger_refresh_on_store_keys")
        val triggerRefreshOnStoreKeys: Set<String>? = null,
        var articlesDisplayConfiguration: NewsArticlesDisplayConfiguration? = null,
    )
}
