/*
 * Holds one edition's pages, articles, product data, optional ad slot name and maximum zoom
 * factor; @Parcelize generates its Parcelable implementation.
 */
package fi.selbenix.editions.reader.editions

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class LegacyEdition(
        val id: String,
        val title: String,
        val productName: String,
        val productTag: String,
        val pages: List<Page>,
        val adSlotName: String?,
        val articles: List<LegacyArticle>,
        val maxZoomFactor: Float) : Parcelable
