/*
 * Turns one row of an issue query cursor into an `Edition`, reading columns by the positions in
 * `IssueColumn`. When the ext table is joined, it also reads from the `IssueExtColumn` positions.
 * Cover size and URL come from a JSON object stored in one column, and dates are parsed with the
 * supplied formatter.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import fi.selbenix.common.IntSize
import fi.selbenix.editions.Edition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Objects
import java.util.UUID
import org.json.JSONObject

internal data class EditionDatabaseReader(
    val dateFormat: SimpleDateFormat,
    val issuesExtTableExists: Boolean,
) {
    fun readEdition(cursor: Cursor): Edition? {
        val uuid = UUID.fromString(cursor.getString(IssueColumn.UUID.index))
        // A null result from parse makes the whole row yield null instead of an `Edition`.
        val publicationDate =
            dateFormat.parse(cursor.getString(IssueColumn.PUBLISHED_AT.index))
                ?: return null
        val name = cursor.getString(IssueColumn.NAME.index)

        val issueDescription = cursor.getString(IssueColumn.ISSUE_DESCRIPTION.index)
        val productName = cursor.getString(IssueColumn.PRODUCT_NAME.index)
        val organizationTag = cursor.getString(IssueColumn.ORGANIZATION_TAG.index)
        val productTag = cursor.getString(IssueColumn.PRODUCT_TAG.index)

        // The flag may be stored as a number or as text. A positive integer means free; otherwise
        // the text is compared case-insensitively, so "TRUE" or "true" also count as free.
        val isAvailableFree = if (cursor.getInt(IssueColumn.IS_AVAILABLE_FREE.index) > 0) {
            true
        } else {
            cursor.getString(IssueColumn.IS_AVAILABLE_FREE.index).lowercase(Locale.ROOT) == "true"
        }
        val masterCoverJson = cursor.getString(IssueColumn.MASTER_COVER_JSON.index)

        var featuredUntilDate: Date? = null
        // For example, if `IssueColumn` had 12 entries and `FEATURED_UNTIL` had index 0, the value
        // would be read from column 12. A SQL NULL there leaves `featuredUntilDate` null.
        if (issuesExtTableExists) {
            // Ext table columns follow the issue columns in the joined row.
            val featuredUntil = cursor.isNull(IssueColumn.entries.size + IssueExtColumn.FEATURED_UNTIL.index).let {
                if (it) null else {
                    cursor.getString(IssueColumn.entries.size + IssueExtColumn.FEATURED_UNTIL.index)
                }
            }
            if (featuredUntil != null) {
                featuredUntilDate = dateFormat.parse(featuredUntil)
            }
        }

        val metadataVersion = cursor.getInt(IssueColumn.METADATA_VERSION.index)
        val packageVersion = cursor.getInt(IssueColumn.PACKAGE_VERSION.index)

        // The column must hold a JSON object with integer width and height and a string url;
        // org.json throws `JSONException` otherwise.
        val masterCoverJsonObject = JSONObject(masterCoverJson)
        val width = masterCoverJsonObject.getInt("width")
        val height = masterCoverJsonObject.getInt("height")
        val coverPathUrl = masterCoverJsonObject.getString("url")

        // Organization "abc" with product "weekly" gives "abc/weekly". A product tag equal to the
        // organization tag, such as "abc", stays "abc".
        val editionId =
            if (productTag != organizationTag) "$organizationTag/$productTag" else productTag
        return Edition(
            id = Objects.requireNonNull(uuid),
            coverSize = IntSize(width, height),
            title = Objects.requireNonNull(name),
            description = issueDescription,
            date = publicationDate,
            featuredUntil = featuredUntilDate,
            isFree = isAvailableFree,
            productTag = Objects.requireNonNull(editionId),
            productName = Objects.requireNonNull(productName),
            coverUrl = Objects.requireNonNull(coverPathUrl),
            metadataVersion = metadataVersion,
            packageVersion = packageVersion,
        )
    }
}
