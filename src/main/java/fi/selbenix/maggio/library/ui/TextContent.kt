/*
 * Parcelable text source, either a resource id or a literal string, so either form can travel in
 * an intent.
 */
package fi.selbenix.maggio.library.ui

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

sealed interface TextContent : Parcelable {
    @Parcelize
    data class StringResource(val id: Int) : TextContent

    @Parcelize
    data class RawString(val text: String) : TextContent
}
