/*
 * An immutable bookmark read from JSON by Gson. Two bookmarks are equal, and hash the same, when
 * their issue UUID and page number match, whatever their description or thumbnail.
 */
package fi.selbenix.maggio.library.bookmarks

import com.google.gson.annotations.SerializedName
import java.net.URL

data class Bookmark(@SerializedName("description") val description: String,
                    @SerializedName("issue_uuid") val issueUuid: String,
                    @SerializedName("page_number") val pageNumber: Int,
                    @SerializedName("thumbnail_url") val thumbnailUrl: URL?) {

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }

        if (other !is Bookmark) {
            return false
        }

        return issueUuid == other.issueUuid && pageNumber == other.pageNumber
    }

    /**
     * Combines the same two fields that equals compares, so equal bookmarks always get equal
     * hashes.
     */
    override fun hashCode(): Int {
        var result = issueUuid.hashCode()
        result = 31 * result + pageNumber
        return result
    }
}
