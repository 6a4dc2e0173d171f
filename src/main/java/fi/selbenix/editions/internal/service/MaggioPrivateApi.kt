/*
 * Reaches members of Maggio by reflection: each getter looks up a declared method by exact name
 * and parameter type, and each inject function makes that method accessible and then calls it. Any
 * exception is logged and swallowed, so a missing method or failed call leaves the reader as it
 * was. The getters themselves throw NoSuchMethodException when no method matches.
 */
package fi.selbenix.editions.internal.service

import fi.selbenix.common.Log
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import java.lang.reflect.Method

fun getSetBookmarksGatewayMethod(): Method {
    return Maggio::class.java.getDeclaredMethod("setBookmarksGateway", BookmarksGateway::class.java)
}

fun getSetEnableCrosswords(): Method {
    // Boolean::class.java is the primitive boolean class, so only a setter taking a primitive
    // boolean parameter matches.
    return Maggio::class.java.getDeclaredMethod("setEnableCrosswords", Boolean::class.java)
}

fun getSetDisablePreplacedAds(): Method {
    return Maggio::class.java.getDeclaredMethod("setDisablePreplacedAds", Boolean::class.java)
}

fun getInvalidateInstanceMethod(): Method {
    return Maggio::class.java.getDeclaredMethod("invalidateInstance")
}

internal fun injectBookmarksGateway(maggio: Maggio, bookmarksGateway: BookmarksGateway?) {
    try {
        getSetBookmarksGatewayMethod().run {
            // Declared methods may be non-public, and without this the invoke call throws
            // IllegalAccessException.
            isAccessible = true
            invoke(maggio, bookmarksGateway)
        }
    } catch (e: Exception) {
        Log.error(e)
    }
}

internal fun injectEnableCrosswords(maggio: Maggio, enableCrosswords: Boolean) {
    try {
        getSetEnableCrosswords().run {
            isAccessible = true
            invoke(maggio, enableCrosswords)
        }
    } catch (e: Exception) {
        Log.error(e)
    }
}

internal fun injectPreplacedAdsMode(maggio: Maggio, disablePreplacedAds: Boolean) {
    try {
        getSetDisablePreplacedAds().run {
            isAccessible = true
            invoke(maggio, disablePreplacedAds)
        }
    } catch (e: Exception) {
        Log.error(e)
    }
}

internal fun invalidateInstance() {
    try {
        getInvalidateInstanceMethod().run {
            isAccessible = true
            // static method, so no receiver
            invoke(null)
        }
    } catch (e: Exception) {
        Log.error(e)
    }
}
