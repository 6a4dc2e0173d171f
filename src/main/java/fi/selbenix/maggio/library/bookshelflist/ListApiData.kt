/*
 * Serializable map of keys to item lists; an absent key yields an empty list.
 */
package fi.selbenix.maggio.library.bookshelflist

import kotlinx.serialization.Serializable

@Serializable
data class ListApiData(val data: Map<String, List<ListApiItem>>) {

  fun mapToItem(key: String): List<ListApiItem> {
    return data[key] ?: listOf()
  }
}
