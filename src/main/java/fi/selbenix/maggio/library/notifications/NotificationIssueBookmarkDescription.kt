/*
 * Parses raw push-notification data into an issue-bookmark description that has a body, a page
 * number, and either an issue guid or a title plus product tag. The constructor is private, so
 * callers go through create, which returns null when parsing or validation throws.
 * isValidIssueBookmark is a lighter check that looks only at which keys are present.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.Log
import fi.selbenix.common.notifications.PushNotificationDataHandlerDataKeyProvider

class NotificationIssueBookmarkDescription private constructor(rawNotificationData: Map<String, String>) {

    val body: String? = rawNotificationData[KEY_BODY]
    val issueGuid: String? = rawNotificationData[KEY_ISSUE_GUID]
    val issueTitle: String? = rawNotificationData[KEY_ISSUE_TITLE]
    val issueProductTag: String? = rawNotificationData[KEY_ISSUE_PRODUCT_TAG]
    /**
     * A non-numeric page such as "3a" makes toInt throw NumberFormatException, which create also
     * turns into null.
     */
    val issuePage: Int? = rawNotificationData[KEY_ISSUE_PAGE]?.toInt()

    init {
        // Either the guid or both title and product tag must be present; a failed check throws
        // IllegalStateException, which create turns into null.
        check(body != null && issuePage != null && (issueGuid != null || (issueTitle != null && issueProductTag != null)))
    }

    /**
     * Int.hashCode is the value itself, so page 3 with no guid gives 0 xor 3 = 3. Title-only
     * descriptions on the same page therefore share an identifier.
     */
    val notificationIdentifier: Int
        get() = (issueGuid?.hashCode() ?: 0) xor (issuePage?.hashCode() ?: 0)

    companion object : PushNotificationDataHandlerDataKeyProvider {
        const val KEY_BODY = "body"
        const val KEY_ISSUE_GUID = "issue-guid"
        const val KEY_ISSUE_TITLE = "issue-title"
        const val KEY_ISSUE_PRODUCT_TAG = "issue-product-tag"
        const val KEY_ISSUE_PAGE = "issue-page"
        const val KEY_TASK_ID = "task_id"

        override val dataKeys =
            listOf(KEY_BODY, KEY_ISSUE_GUID, KEY_ISSUE_PAGE, KEY_ISSUE_TITLE, KEY_ISSUE_PRODUCT_TAG, KEY_TASK_ID)

        // Both key lists include task_id, which the constructor never reads. Because values such
        // as a numeric page are not checked, isValidIssueBookmark and create can disagree.
        private val idKeys =
            listOf(KEY_BODY, KEY_ISSUE_GUID, KEY_ISSUE_PAGE, KEY_TASK_ID)

        private val titleKeys =
            listOf(KEY_BODY, KEY_ISSUE_TITLE, KEY_ISSUE_PRODUCT_TAG, KEY_ISSUE_PAGE, KEY_TASK_ID)

        fun isValidIssueBookmark(rawNotificationData: Map<String, String>): Boolean {
            return rawNotificationData.keys.containsAll(idKeys) ||
                rawNotificationData.keys.containsAll(titleKeys)
        }

        fun create(rawNotificationData: Map<String, String>): NotificationIssueBookmarkDescription? {
            return try {
                NotificationIssueBookmarkDescription(rawNotificationData)
            } catch (e: Exception) {
                Log.error(e)
                null
            }
        }
    }
}
