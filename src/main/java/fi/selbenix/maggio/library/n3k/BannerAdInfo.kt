/*
 * Exposes a banner ad's staticHeight to expression evaluation as a namespace; every other name
 * resolves to null.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.banner.NewsBannerAd

data class BannerAdInfo(
    val bannerAd: NewsBannerAd,
) : EvaluationNamespace {
    override fun get(name: String): Any? = when (name) {
        "staticHeight" -> bannerAd.staticHeight
        else -> null
    }
}
