/*
 * Serializable list entry identified only by its id string, so two items are equal exactly when
 * their ids match.
 */
package fi.selbenix.maggio.library.bookshelflist

import kotlinx.serialization.Serializable

@Serializable
data class ListApiItem(val id: String)
