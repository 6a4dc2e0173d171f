/*
 * Links news articles into parent-child trees by publisher id, and drops top-level items that
 * already appear beneath another top-level item. collectChildren changes articles in place through
 * appendChild and returns the list it was given. containsChild walks a subtree so that a link that
 * would close a loop is refused. The removal helpers then collect every descendant and filter the
 * top level by originalIndex.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem

internal fun collectChildren(items: List<NewsItem>): List<NewsItem> {
    val articleItems = items.filterIsInstance<NewsArticle>()
    // Several articles may share a publisherId, so a child is appended to every article that
    // carries its parent id.
    val articleItemsByTimePublisherId = articleItems.groupBy { it.publisherId }

    for (maybeChild in items) {
        val child = maybeChild as? NewsArticle ?: continue
        val parentTimePublisherId = child.parent ?: continue
        val parents = articleItemsByTimePublisherId[parentTimePublisherId] ?: continue
        // Refuses the link when the child itself, or anything already below it, has the parent's
        // id. Such a link would create a loop, and the recursive walks in this file would never
        // end.
        if (child.containsChild(parentTimePublisherId)) {
            Log.warn("Circular parent-child relationship between ${child.publisherId} and $parentTimePublisherId, breaking it")
            continue
        }
        for (parent in parents) {
            // Compares with ==, so the same child listed twice in items is appended only once to
            // each parent.
            val exists = parent.children?.firstOrNull { it == child }
            if (exists == null) {
                parent.appendChild(child)
            }
        }
    }

    return items
}

/**
 * Walks depth first and stops at the first match. A childless article matches only its own
 * publisherId.
 */
internal fun NewsArticle.containsChild(id: String): Boolean {
    if (publisherId == id) {
        return true
    }

    return children?.any { it.containsChild(id) } ?: false
}

/**
 * Removes all top-level items that are duplicates of items that are promoted from lower-level items.
 *
 * For example, the result should not have "A" at the top level in the following structure:
 * ```
 *  B
 *  |
 *  V
 *  A
 *  + C
 *    + A
 * ```
 */
internal fun removeTopLevelDuplicatesOfChildItems(
    topLevelItems: List<NewsItem>,
): List<NewsItem> {
    val duplicates = topLevelItems
        .flatMap { it.removeTopLevelDuplicatesOfChildItemsChildrenOfTopLevelItem() }
        .map { it.originalIndex }
        .toSet()

    // Matches by originalIndex, so a top-level article is dropped whenever its index turns up
    // anywhere under another top-level item.
    return topLevelItems
        .filter { ((it as? NewsArticle)?.originalIndex !in duplicates) }
}

/**
 * Lists every descendant, with each child's own descendants ahead of the child. A non-article or
 * childless item gives an empty list.
 */
private fun NewsItem?.removeTopLevelDuplicatesOfChildItemsChildren(): List<NewsArticle> {
    val item = this as? NewsArticle ?: return emptyList()
    val children = item.children ?: return emptyList()
    return children.flatMap { it.removeTopLevelDuplicatesOfChildItemsChildren() } + children
}

/**
 * Collects the same set starting from a top-level item but leaves out the item itself, so an
 * article never marks itself as a duplicate.
 */
private fun NewsItem?.removeTopLevelDuplicatesOfChildItemsChildrenOfTopLevelItem(): List<NewsArticle> {
    val item = this as? NewsArticle ?: return emptyList()
    val items = item.children ?: emptyList()
    return items.flatMap { it.removeTopLevelDuplicatesOfChildItemsChildren() } + items
}
