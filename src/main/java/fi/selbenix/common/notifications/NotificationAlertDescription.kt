/*
 * Wraps a push notification's string key-value payload as a Parcelable that can travel in an
 * Intent extra, and exposes accessors for the known keys. Instances come from create, which turns
 * away payloads with neither title nor body, or from CREATOR when unparceling. writeToParcel and
 * createFromParcel must keep the same order of fields.
 */
package fi.selbenix.common.notifications

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.common.Log

internal class NotificationAlertDescription private constructor(
    val data: Map<String, String>,
) : Parcelable {

    val title: String? get() = data["title"]
    val body: String? get() = data["body"]
    val publisherItemId: String? get() = data[KEY_PUBLISHER_ITEM_ID]
    val externalBrowserUrl: String? get() = data[KEY_EXTERNAL_BROWSER_URL]
    val tabId: String? get() = data[KEY_TAB_ID]
    val url: String? get() = data[KEY_URL]

    /**
     * Equal publisher item ids, or equal titles when no id is present, give the same id, so a
     * later notification replaces the earlier one. A null title hashes to 0.
     */
    val notificationIdentifier: Int
        get() = (if (publisherItemId != null) publisherItemId.hashCode() else title.hashCode())

    init {
        check(title != null || body != null)
    }

    companion object : PushNotificationDataHandlerDataKeyProvider {
        const val KEY_EXTERNAL_BROWSER_URL = "external-browser-url"
        const val KEY_PUBLISHER_ITEM_ID = "publisher-item-id"
        const val KEY_TAB_ID = "tab-id"
        const val KEY_URL = "url"

        override val dataKeys: List<String> = listOf(
            "title",
            "body",
            KEY_PUBLISHER_ITEM_ID,
            KEY_EXTERNAL_BROWSER_URL,
            KEY_TAB_ID,
            KEY_URL
        )

        /**
         * Logs the exception and returns null when the init check fails, so callers can skip
         * payloads that have neither a title nor a body.
         */
        fun create(data: Map<String, String>): NotificationAlertDescription? =
            try {
                NotificationAlertDescription(data)
            } catch (exception: Exception) {
                Log.error(exception)
                null
            }

        @JvmField
        val CREATOR = object : Parcelable.Creator<NotificationAlertDescription> {

            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(parcel: Parcel): NotificationAlertDescription {
                // The layout is a count followed by alternating key and value strings, matching
                // the order that writeToParcel writes them.
                val length = parcel.readInt()
                val data = LinkedHashMap<String?, String?>(length)
                for (i in 0..<length) {
                    data[parcel.readString()] = parcel.readString()
                }
                return NotificationAlertDescription(data as Map<String, String>)
            }

            override fun newArray(size: Int): Array<NotificationAlertDescription?> =
                arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(data.size)
        for (entry in data.entries) {
            dest.writeString(entry.key)
            dest.writeString(entry.value)
        }
    }
}
