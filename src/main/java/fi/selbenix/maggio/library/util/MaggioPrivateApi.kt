@file:JvmName("MaggioPrivateApi")

package fi.selbenix.maggio.library.util

import fi.selbenix.common.Log
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway

import java.lang.reflect.Method

/**
 * Looks up the non-public bookmarks gateway setter of [Maggio] by reflection.
 */
val setBookmarksGatewayMethod: Method
    @Throws(Exception::class)
    get() = Maggio::class.java.getDeclaredMethod("setBookmarksGateway", BookmarksGateway::class.java)

/**
 * Injects a BookmarksGateway into a Maggio. Failures are logged and otherwise ignored.
 */
fun injectBookmarksGateway(maggio: Maggio, bookmarksGateway: BookmarksGateway?) {
    try {
        // Each access repeats the reflective lookup; nothing is cached.
        val method = setBookmarksGatewayMethod
        // The setter is not public, so access checks must be turned off before invoking it.
        method.isAccessible = true
        method.invoke(maggio, bookmarksGateway)
    } catch (e: Exception) {
        // A missing or changed method is only logged, and the Maggio then has no gateway set.
        Log.error(e)
    }
}
