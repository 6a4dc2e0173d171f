/*
 * Orders URLs by comparing their full string forms lexicographically.
 */
package fi.selbenix.maggio.library

import java.net.URL

import kotlin.comparisons.compareValues

class UrlStringComparator : Comparator<URL> {
    override fun compare(a: URL, b: URL) = compareValues(a.toString(), b.toString())
}
