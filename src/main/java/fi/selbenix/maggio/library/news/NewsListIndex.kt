/*
 * Pairs a row number with an item number; equality compares both.
 */
package fi.selbenix.maggio.library.news

public data class NewsListIndex(val row: Int, val item: Int)
