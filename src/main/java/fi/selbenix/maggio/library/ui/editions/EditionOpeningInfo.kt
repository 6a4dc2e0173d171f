/*
 * Says which edition to open, either by id or by title plus product tag, together with a start
 * page, and can be passed between components as a Parcelable. It is built either from a parsed
 * universal link, whose two edition kinds map one to one, or from string extras in a Bundle.
 */
package fi.selbenix.maggio.library.ui.editions

import android.os.Bundle
import android.os.Parcelable
import fi.selbenix.maggio.library.util.UniversalLinkParserResult
import kotlinx.parcelize.Parcelize

sealed class EditionOpeningInfo : Parcelable {
    abstract val page: Int

    companion object {
        fun fromUniversalLinkResult(edition: UniversalLinkParserResult.Edition): EditionOpeningInfo {
            return when (edition) {
                is UniversalLinkParserResult.Edition.Id -> Id(edition.id, edition.page)
                is UniversalLinkParserResult.Edition.Title ->
                    Title(edition.title, edition.productTag, edition.page)
            }
        }

        fun fromBundle(bundle: Bundle): EditionOpeningInfo? {
            // The launch copies the push data's page as text.
            val page = bundle.getString("issue-page")?.toIntOrNull() ?: 0
            // When both keys are present, the id is used and the title is ignored.
            if (bundle.getString("issue-guid") != null) {
                return Id(
                    bundle.getString("issue-guid") ?: return null,
                    page,
                )
            }

            if (bundle.getString("issue-title") != null) {
                // A title with no product tag yields null rather than an id or title result.
                return Title(
                    bundle.getString("issue-title") ?: return null,
                    bundle.getString("issue-product-tag") ?: return null,
                    page,
                )
            }

            // Null when the Bundle has neither an id nor a title key.
            return null
        }
    }

    @Parcelize
    data class Title(val title: String, val productTag: String, override val page: Int) : EditionOpeningInfo()

    @Parcelize
    data class Id(val id: String, override val page: Int) : EditionOpeningInfo()
}
