/*
 * Describes a tab: its fragment, an integer id, a required title string and icon Drawable, and an
 * optional pair of integer title and icon ids.
 */
package fi.selbenix.common.ui.tabbar

import android.graphics.drawable.Drawable
import androidx.fragment.app.Fragment

interface ITab {
    val identifierInfo: IdentifierInfo?
    val localInfo: LocalInfo

    fun fragment(): Fragment

    data class IdentifierInfo(
        val titleId: Int,
        val iconId: Int,
    )

    data class LocalInfo(
        val title: String,
        val icon: Drawable,
    )

    val id: Int
}
