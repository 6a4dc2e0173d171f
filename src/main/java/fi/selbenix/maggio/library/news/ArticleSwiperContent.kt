/*
 * Parcelable list of articles with their section title, where contentFilePath is mutable and
 * starts as null.
 */
package fi.selbenix.maggio.library.news

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ArticleSwiperContent(
    val articles: List<NewsArticle>,
    val sectionTitle: String,
    var contentFilePath: String? = null
) : Parcelable
