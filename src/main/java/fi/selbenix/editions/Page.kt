/*
 * One page of editions, plus whether another page follows it.
 */
package fi.selbenix.editions

data class Page(
    val hasNext: Boolean,
    val editions: List<Edition>
)
