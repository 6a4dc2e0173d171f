/*
 * Holds the path-segment names the parser matches, and maps "_" to null.
 */
@file:JvmName("LocalAssetUrlParserKt")

package fi.selbenix.maggio.library.news

internal val pathAppAssets = "app-assets"
internal val pathMraid = "mraid.js"

private fun String.underscoreToNull(): String? = if (this == "_") {
    null
} else {
    this
}
