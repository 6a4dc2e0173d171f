package fi.selbenix.maggio.library.articleassets

import java.io.File

/**
 * Finds the local copy of an asset that article pages load by path ("app-assets/PATH").
 */
fun interface ArticleAssetAccess {
    /** The file holding [path], or null when there is none. */
    fun asset(path: String): File?
}
