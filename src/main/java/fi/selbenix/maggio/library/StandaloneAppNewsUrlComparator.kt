/*
 * Orders URLs lexicographically by their full string form rather than by any parsed component.
 */
package fi.selbenix.maggio.library

import java.net.URL

internal class StandaloneAppNewsUrlComparator : Comparator<URL> {
    override fun compare(url1: URL, url2: URL): Int {
        return compareValues(url1.toString(), url2.toString())
    }
}
