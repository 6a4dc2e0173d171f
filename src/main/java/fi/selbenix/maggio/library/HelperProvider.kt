package fi.selbenix.maggio.library

import fi.selbenix.common.promise.ProviderSingleWrapper

/** Facts about the app's run that outlive single screens. */
internal object HelperProvider {
    /** Set once the library activity has first been shown. */
    val mainActivityShown = ProviderSingleWrapper<Boolean>()
}
