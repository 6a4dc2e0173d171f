/*
 * Turns a local asset URI's path into a LocalAssetRequestTarget: an article page, the MRAID
 * script, an article asset or an app asset. parse copies the path segments into a mutable list and
 * strips an optional "injectionContext-" second segment. It then dispatches on the first segment,
 * removing each segment it consumes so that later checks index from zero. Recognised prefixes
 * whose remaining path fits no pattern return null, while an unknown first segment becomes an app
 * asset built from the whole path.
 */
package fi.selbenix.maggio.library.news

import android.net.Uri
import fi.selbenix.common.Log

object LocalAssetUrlParser {

    fun parse(uri: Uri): LocalAssetRequestTarget? {
        // uri.pathSegments is read-only, so the copy is what lets the removeAt calls below consume
        // segments.
        val pathSegments = ArrayList<String>(uri.pathSegments)

        if (pathSegments.isEmpty()) {
            Log.error("richienews URI with empty path")
            return null
        }
        // check for an optional injection context in the second path component
        val injectionContext =
            if (
                pathSegments.size > 1 &&
                (pathSegments[1].startsWith("injectionContext-"))
            ) {
                // Removing the segment shifts later indices down, so
                // article/injectionContext-abc/pub/article.html yields context "abc" and segments
                // [article, pub, article.html].
                pathSegments.removeAt(1).substringAfter(
                    "injectionContext-"
                )
            } else {
                null
            }

        when (pathSegments[0]) {

            "article" -> {
                // An article URI needs "article", a publisher segment and at least one more, so
                // article/pub alone returns null.
                if (pathSegments.size <= 2) {
                    Log.error(
                        "Invalid article URI, should have more than three path components: $uri"
                    )
                    return null
                }
                pathSegments.removeAt(0) // "article"
                val identification = NewsArticleIdentification(
                    publisherId = LocalAssetUrlInterceptor.decode(
                        pathParameter = pathSegments.removeAt(0)
                    )
                )
                // After the two removals, index 0 is the first segment after the publisher id.
                return when (pathSegments[0]) {
                    "article.html" -> {
                        LocalAssetRequestTarget.Article(
                            articleId = identification
                        )
                    }

                    pathMraid -> {
                        LocalAssetRequestTarget.Mraid(
                            articleId = identification,
                            injectionContextGuid = injectionContext
                        )
                    }

                    pathAppAssets -> {
                        // A trailing "app-assets" with nothing after it is treated as an article
                        // asset, so article/p/app-assets gives ArticleAsset path "app-assets".
                        if (pathSegments.size > 1) {
                            pathSegments.removeAt(0) // "app-assets"
                            // article/p/app-assets/mraid.js keeps the article id on the Mraid
                            // target, while article/p/app-assets/css/x.css gives AppAsset
                            // "css/x.css".
                            if (pathSegments[0] == pathMraid) {
                                LocalAssetRequestTarget.Mraid(
                                    articleId = identification,
                                    injectionContextGuid = injectionContext
                                )
                            } else {
                                LocalAssetRequestTarget.AppAsset(pathSegments.joinToString("/"))
                            }
                        } else {
                            LocalAssetRequestTarget.ArticleAsset(
                                articleId = identification,
                                path = pathSegments.joinToString("/")
                            )
                        }
                    }

                    else -> {
                        // Remaining segments are rejoined, so article/p/img/a.png gives path
                        // "img/a.png".
                        LocalAssetRequestTarget.ArticleAsset(
                            articleId = identification,
                            path = pathSegments.joinToString("/")
                        )
                    }
                }
            }

            // the following paths are not tied to an article; they resolve to an AppAsset or
            // to mraid.js when they declare a path under /global/app-assets or /articlefile/.../mraid.js

            "global" -> {
                pathSegments.removeAt(0) // "global"
                if (pathSegments.isNotEmpty()) {
                    // handle global mraid URLs
                    if (
                        pathSegments.size == 2 &&
                        pathSegments[0] == pathAppAssets &&
                        pathSegments[1] == pathMraid
                    ) {
                        return LocalAssetRequestTarget.Mraid(
                            articleId = null,
                            injectionContextGuid = injectionContext
                        )
                    }
                    // handle all other global assets as app assets
                    if (pathSegments[0] == pathAppAssets) {
                        pathSegments.removeAt(0) // "app-assets"
                        return LocalAssetRequestTarget.AppAsset(pathSegments.joinToString("/"))
                    }
                }
            }

            "articlefile" -> {
                // handle mraid.js path
                pathSegments.removeAt(0) // "articlefile"
                if (pathSegments.isNotEmpty()) {
                    // Only the last segment is checked, so articlefile/x/y/mraid.js of any depth
                    // matches.
                    if (pathSegments[pathSegments.lastIndex] == pathMraid) {
                        return LocalAssetRequestTarget.Mraid(
                            articleId = null,
                            injectionContextGuid = injectionContext
                        )
                    }
                }
            }

            pathAppAssets -> {
                pathSegments.removeAt(0) // "app-assets"
                // A bare app-assets path falls through to the final null.
                if (pathSegments.isNotEmpty())
                    return LocalAssetRequestTarget.AppAsset(pathSegments.joinToString("/"))
            }

            else -> {
                // The first segment is kept in the result, so foo/bar.js gives AppAsset
                // "foo/bar.js".
                return LocalAssetRequestTarget.AppAsset(pathSegments.joinToString("/"))
            }
        }
        // Reached only by the global, articlefile and app-assets branches when no pattern matched.
        return null
    }
}
