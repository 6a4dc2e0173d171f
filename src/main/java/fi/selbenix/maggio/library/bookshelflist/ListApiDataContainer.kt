/*
 * Holds parsed list data together with a raw string kept alongside it.
 */
package fi.selbenix.maggio.library.bookshelflist

data class ListApiDataContainer(val listApiData: ListApiData, val rawData: String)
