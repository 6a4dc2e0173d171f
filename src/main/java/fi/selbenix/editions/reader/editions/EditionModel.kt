/*
 * Turns an issue's presentation info into the reader's model. Each spread view model becomes a
 * cover, back page, two-page spread or ad entry. Pages are numbered consecutively in spread order,
 * and the flattened page list plus the table-of-contents articles form the legacy edition.
 * Converting a page needs its portrait orientation, file reference, file source, first thumbnail
 * path and store paths; any missing piece throws IllegalStateException, which aborts the whole
 * model, so no partial model is ever returned.
 */
@file:JvmName("EditionModelKt")

package fi.selbenix.editions.reader.editions

import androidx.compose.ui.unit.IntSize
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.InternalAccessor
import fi.selbenix.common.Orientation
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.model.PageOrientation
import fi.selbenix.editions.reader.model.Size
import fi.selbenix.editions.reader.model.view.IssueViewModel
import fi.selbenix.editions.reader.model.view.PageViewModel
import java.util.UUID

/**
 * The issue view model supplies the identity, product, ad slot and maximum zoom factor; pages and
 * articles arrive already converted.
 */
fun issueToEdition(issueViewModel: IssueViewModel, pages: List<Page>, articles: List<LegacyArticle>): LegacyEdition {
    return LegacyEdition(
        issueViewModel.id,
        issueViewModel.title,
        issueViewModel.productName,
        issueViewModel.productTag,
        pages,
        issueViewModel.adSlotName,
        articles,
        issueViewModel.issue.maximumZoomFactor,
    )
}

@Throws(IllegalStateException::class)
private fun orientationToEditionPageFilePaths(pageOrientation: PageOrientation): EditionPageFilePaths {
    // The page's file source and MDF paths are required as well.
    val fileReference = pageOrientation.pageFileReference ?: throw IllegalStateException("Page file reference not found")
    val issueFileSource = pageOrientation.page?.issue?.issueFileSource ?: throw IllegalStateException("Issue file source not found")
    val thumbnail = pageOrientation.thumbnails?.firstOrNull()
    val filePath = thumbnail?.fileReference?.filePath
    // Only the first thumbnail is looked at; without it or its path the function throws at the
    // end. The MDF, bitmap store and text store paths are then checked in that order, and the
    // first missing one names the exception.
    if (filePath != null) {
        return EditionPageFilePaths(
            issueFileSource,
            filePath,
            fileReference.mdfPath ?: throw IllegalStateException("MDF path not found"),
            fileReference.bitmapStorePath ?: throw IllegalStateException("Bitmap store path not found"),
            fileReference.textStorePath ?: throw IllegalStateException("Text store path not found"),
        )
    }
    throw IllegalStateException("Thumbnail path not found")
}

/**
 * A missing original size gives zero, so both width and height read back as zero.
 */
private fun Size?.toIntSize(): IntSize = if (this == null) IntSize.Zero else IntSize(width.toInt(), height.toInt())

/**
 * One page of the reader model from a page view model, numbered [pageNumber].
 */
private fun pageViewModelToPage(pageViewModel: PageViewModel, pageNumber: Int): Page {
    // Only the portrait orientation is read, so sizes, file paths, crosswords and links all come
    // from it.
    val orientation = pageViewModel.getPageOrientation(Orientation.PORTRAIT)
        ?: throw IllegalStateException("Page has no portrait orientation")
    // UUID.fromString throws IllegalArgumentException on a malformed guid, which aborts the whole
    // conversion. A null link source leaves the page's link list null, not empty.
    val guid = pageViewModel.guid
    return Page(
        UUID.fromString(guid),
        pageNumber,
        pageViewModel.title,
        pageViewModel.kicker,
        pageViewModel.analyticsID,
        orientation.pageSize.toIntSize(),
        orientation.originalPageSize.toIntSize(),
        orientationToEditionPageFilePaths(orientation),
        pageViewModel.page.isNoAdsAfter,
        orientation.crosswords,
        orientation.links?.map { link -> EditionsLink.fromLegacyLink(guid, link) },
    )
}

@Throws(IllegalStateException::class)
fun presentationInfoToEditionsReaderModel(issuePresentationInfo: EditionsReader.IssuePresentationInfo, adManager: AdManager?): EditionsReaderModel {
    val issue = issuePresentationInfo.issue
    val spreadModels = ArrayList<EditionsSpreadModel>()
    // Counts the pages numbered so far; the next page gets pageIndex + 1. Example: cover, spread,
    // ad, spread, back are numbered 1, 2 and 3, none, 4 and 5, then 6.
    var pageIndex = 0
    for (spreadViewModel in issue.spreads) {
        val leftPage = spreadViewModel.leftPage
        val rightPage = spreadViewModel.rightPage
        var editionsSpreadModel: EditionsSpreadModel? = null
        // Two-sided spreads are checked before the ad case, so they are never turned into ads.
        // With pageIndex 1 after a cover, left gets 2, right gets 3, and pageIndex becomes 3.
        if (leftPage != null && rightPage != null) {
            val left = pageViewModelToPage(leftPage, pageIndex + 1)
            val right = pageViewModelToPage(rightPage, pageIndex + 2)
            pageIndex += 2
            editionsSpreadModel = EditionsSpreadModel.Spread(left, right)
        } else if (spreadViewModel.firstPage.isAdPage) {
            val adID = spreadViewModel.firstPage.adID
            val slotAdFlight = spreadViewModel.firstPage.slotAdFlight
            // An ad page with neither id nor flight is dropped. With a flight and no id it is
            // always kept; with an id it needs a non-null ad manager that reports the ad loaded.
            // Ads take no page number.
            if (adID != null || slotAdFlight != null) {
                // An ad with an id is only shown once the ad manager has loaded it
                if (adID == null || (adManager != null && InternalAccessor.hasLoadedAdInternal(adManager, adID, issue.adsContainerPath))) {
                    editionsSpreadModel = EditionsSpreadModel.Ad(EditionsAd.Static(adID, issue.adsContainerPath, slotAdFlight))
                }
            }
        } else if (leftPage != null) {
            pageIndex += 1
            editionsSpreadModel = EditionsSpreadModel.Back(pageViewModelToPage(leftPage, pageIndex))
        } else if (rightPage != null) {
            pageIndex += 1
            editionsSpreadModel = EditionsSpreadModel.Cover(pageViewModelToPage(rightPage, pageIndex))
        }
        // A spread that matched no case, or an ad that was not kept, leaves no entry.
        if (editionsSpreadModel != null) {
            spreadModels.add(editionsSpreadModel)
        }
    }
    // Pages are collected in spread order, so allPages[k] holds the page with index k + 1;
    // ads add nothing.
    val allPages = spreadModels.flatMap { spreadModel ->
        when (spreadModel) {
            is EditionsSpreadModel.Cover -> listOf(spreadModel.page)
            is EditionsSpreadModel.Back -> listOf(spreadModel.page)
            is EditionsSpreadModel.Spread -> listOf(spreadModel.left, spreadModel.right)
            is EditionsSpreadModel.Ad -> emptyList()
        }
    }
    // Page guids are parsed here too, so a malformed one throws; null pages give an empty id list.
    // The label uses the issue's own page index, not the count above: index 0 gives "1".
    val articles = issue.articlesForToc.map { article ->
        val pageIds = article.pages.orEmpty().map { UUID.fromString(it.guid) }
        LegacyArticle(
            article.title,
            article.author,
            article.kicker,
            article.shortDescription,
            pageIds,
            (article.firstPage.indexInIssue + 1).toString(),
        )
    }
    return EditionsReaderModel(issueToEdition(issue, allPages, articles), spreadModels)
}
