/*
 * Names the HTML pages an asset pack can serve: fixed pages as objects, or any file by name with
 * an optional URL fragment.
 */
package fi.selbenix.maggio.library.paywall

sealed class AssetPackHtmlFile {

    data class File(val filename: String, val urlFragment: String? = null) : AssetPackHtmlFile()

    data object MeteredArticleOverlay : AssetPackHtmlFile()
    data object PaywallOverlay : AssetPackHtmlFile()

    data object PaywallScreen : AssetPackHtmlFile()
    data object Register : AssetPackHtmlFile()
    data object SignInScreen : AssetPackHtmlFile()
}
