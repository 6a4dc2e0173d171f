/*
 * Holds a title's display data and exposes it to expression evaluation by string key, turning the
 * title type into a fixed lowercase name.
 */
package fi.selbenix.maggio.library.n3k

data class TitleInfo(
    val title: String,
    val subtitle: String?,
    val brandImage: String?,
    val type: TitleType,
    val articleInfo: ArticleInfo
) : EvaluationNamespace {

    /**
     * Any unknown key yields null.
     */
    override fun get(key: String): Any? =
        when (key) {
            "title" -> title
            "subtitle" -> subtitle
            "brandImage" -> brandImage
            "type" -> when (type) {
                TitleType.CAROUSEL -> "carousel"
                TitleType.COLLECTION -> "collection"
                TitleType.SMALL_LIST_GROUP -> "smallListGroup"
            }
            "articleInfo" -> articleInfo
            else -> null
        }
}
