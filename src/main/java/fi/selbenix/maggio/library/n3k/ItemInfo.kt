/*
 * Closed set of list item kinds, each wrapping its title, article or banner ad info.
 */
package fi.selbenix.maggio.library.n3k

sealed class ItemInfo {
    data class Title(val info: TitleInfo) : ItemInfo()
    data class Article(val info: ArticleInfo) : ItemInfo()
    data class BannerAd(val info: BannerAdInfo) : ItemInfo()
}
