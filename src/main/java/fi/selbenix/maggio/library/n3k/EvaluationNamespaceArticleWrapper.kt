/*
 * Exposes a news article to expression evaluation as a name-to-value namespace. get maps known
 * names to article properties or derived values, and any other name falls through to the article's
 * raw value map. Nested values come back as further namespaces, such as a paywall wrapper, wrapped
 * children and a map namespace over the raw values, so lookups can chain through them.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsImageCrop

internal class EvaluationNamespaceArticleWrapper(
    val article: NewsArticle,
) : EvaluationNamespace {

    /**
     * A missing raw map is only logged; raw, video and fallback lookups then return null, and the
     * aspect ratio falls back to 16:9.
     */
    init {
        if (article.rawValues == null) {
            Log.warn("Article `rawValues` is null")
        }
    }

    /**
     * Built on the first "raw" lookup and reused afterwards; it stays null when the article has no
     * raw values.
     */
    private val rawValuesNamespace: MapNamespace? by lazy {
        article.rawValues?.let(::MapNamespace)
    }

    override fun get(name: String): Any? {
        return when (name) {
            "status_label_color" -> article.statusLabelColor()
            "status_label" -> article.statusLabel
            "collection_header_title" -> article.collectionTitle
            "collection_header_subtitle" -> article.collectionSubtitle
            "collection_header_icon_asset" -> article.collectionIconAsset
            "list_group_title" -> article.listGroupTitle

            "image_url" -> {
                // The crop centre is applied only when both crop and URL exist and raw use is not
                // requested; otherwise the plain list URL, possibly null, is returned.
                article.thumbnailCrop?.let { crop ->
                    article.listImageUrl?.let {
                        if (article.useRawListImageUrl == true) it
                        else ScaledImageUrlProvider.centeredImageUrl(it, crop.centerX, crop.centerY)
                    }
                } ?: article.listImageUrl
            }
            "image_width" -> article.imageWidth
            "image_height" -> article.imageHeight
            "image_crop" -> when (article.imageCrop) {
                NewsImageCrop.CIRCLE -> "circle"
                null -> "none"
            }
            "image_metadata" -> article.imageMetadata

            "byline" -> article.byline
            "title" -> article.title
            "summary" -> article.headlineSummary

            "metered_paywall" -> EvaluationNamespaceMeteredPaywallAccessWrapper(article.getMeteredPaywallAccess())
            "publisherID" -> article.publisherId

            "lead" -> article.headlineSummary
            "date" -> article.date
            "kicker" -> article.kicker
            "list_layout_style" -> article.layoutStyle

            "children" -> article.children?.map(::EvaluationNamespaceArticleWrapper) ?: emptyList<Any?>()

            "raw" -> rawValuesNamespace

            "video_aspect_ratio", "videoAspectRatio" -> {
                // Both sizes must be stored as Double, since integer values fail the cast and give
                // the default; for example, 1280.0 and 720.0 give about 1.778.
                val width = article.rawValues?.get("video_width") as? Double
                val height = article.rawValues?.get("video_height") as? Double
                if (width != null && height != null) width / height else 16.0 / 9.0
            }
            "video_height", "videoHeight" -> article.rawValues?.get("video_height")
            "video_width", "videoWidth" -> article.rawValues?.get("video_width")
            "video_url", "videoURL" -> article.rawValues?.get("video_url")

            else -> article.rawValues?.get(name)
        }
    }
}
