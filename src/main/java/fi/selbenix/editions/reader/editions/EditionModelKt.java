package fi.selbenix.editions.reader.editions;

import kotlin.NoWhenBranchMatchedException;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.InternalAccessor;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.Orientation;
import fi.selbenix.editions.reader.EditionsReader;
import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel;
import fi.selbenix.editions.reader.model.Article;
import fi.selbenix.editions.reader.model.ContentDataLink;
import fi.selbenix.editions.reader.model.IssueFileSource;
import fi.selbenix.editions.reader.model.PageFileReference;
import fi.selbenix.editions.reader.model.PageOrientation;
import fi.selbenix.editions.reader.model.Size;
import fi.selbenix.editions.reader.model.Thumbnail;
import fi.selbenix.editions.reader.model.view.IssueViewModel;
import fi.selbenix.editions.reader.model.view.PageViewModel;
import fi.selbenix.editions.reader.model.view.SpreadViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import kotlin.collections.CollectionsKt;

public final class EditionModelKt {
    /**
     * Builds the legacy edition from the issue's metadata. Pages and articles pass through as
     * given, and the zoom limit is read from the underlying issue rather than from the view model.
     */
    public static final LegacyEdition issueToEdition(IssueViewModel issueViewModel, List<Page> pages, List<LegacyArticle> articles) {
        String id = issueViewModel.getID();
        String title = issueViewModel.getTitle();
        String productName = issueViewModel.getProductName();
        String productTag = issueViewModel.getProductTag();
        String adSlotName = issueViewModel.getAdSlotName();
        float maximumZoomFactor = issueViewModel.getIssue().getMaximumZoomFactor();
        return new LegacyEdition(id, title, productName, productTag, pages, adSlotName, articles, maximumZoomFactor);
    }

    /**
     * Only the first thumbnail is consulted. If the list is empty, or that thumbnail's file
     * reference or path is null, no paths object is built and the failure branch below is taken.
     * Every page passed here therefore needs a thumbnail with a file path.
     */
    private static final EditionPageFilePaths orientationToEditionPageFilePaths(PageOrientation pageOrientation) throws IllegalStateException {
        PageFileReference fileReference = pageOrientation.getPageFileReference();
        IssueFileSource issueFileSource = pageOrientation.getPage().getIssue().getIssueFileSource();
        List<Thumbnail> thumbnails = pageOrientation.getThumbnails();
        Thumbnail thumbnail = (Thumbnail) CollectionsKt.firstOrNull(thumbnails);
        PageFileReference thumbnailFileReference = thumbnail != null ? thumbnail.getFileReference() : null;
        String filePath = thumbnailFileReference != null ? thumbnailFileReference.getFilePath() : null;
        if (filePath != null) {
            String mdfPath = fileReference.getMdfPath();
            String bitmapStorePath = fileReference.getBitmapStorePath();
            String textStorePath = fileReference.getTextStorePath();
            return new EditionPageFilePaths(issueFileSource, filePath, mdfPath, bitmapStorePath, textStorePath);
        }
        throw new IllegalStateException("Thumbnail path not found");
    }

    /**
     * Flattens the issue's spreads into spread models and a single page list. Page indices are
     * 1-based and counted across the whole issue. For cover, spread, ad, spread, back, the pages
     * get 1, 2 and 3, none, 4 and 5, then 6. Ad spreads and dropped spreads never advance the
     * counter.
     */
    public static final EditionsReaderModel presentationInfoToEditionsReaderModel(EditionsReader.IssuePresentationInfo issuePresentationInfo, AdManager adManager) throws IllegalStateException {
        IssueViewModel issue = issuePresentationInfo.getIssue();
        SpreadViewModel[] spreads = issue.getSpreads();
        ArrayList spreadModels = new ArrayList();
        // Holds the index of the last page built; each new page takes pageIndex + 1.
        int pageIndex = 0;
        for (SpreadViewModel spreadViewModel : spreads) {
            PageViewModel leftPage = spreadViewModel.getLeftPage();
            PageViewModel rightPage = spreadViewModel.getRightPage();
            EditionsSpreadModel editionsSpreadModel = null;
            // Branch order matters. A spread with both pages always becomes a two-page spread,
            // whatever its first page is. The ad check runs before the single-page cases, so a
            // lone ad page never becomes a back or cover.
            if (leftPage != null && rightPage != null) {
                PageOrientation leftOrientation = leftPage.getPageOrientation(Orientation.PORTRAIT);
                PageOrientation rightOrientation = rightPage.getPageOrientation(Orientation.PORTRAIT);
                Size leftPageSize = leftOrientation.getPageSize();
                Size rightPageSize = rightOrientation.getPageSize();
                Size leftOriginalPageSize = leftOrientation.getOriginalPageSize();
                Size rightOriginalPageSize = rightOrientation.getOriginalPageSize();
                int leftIndex = pageIndex + 1;
                int rightIndex = pageIndex + 2;
                // UUID.fromString throws IllegalArgumentException on a malformed guid, which
                // aborts the whole conversion.
                UUID leftId = UUID.fromString(leftPage.getGuid());
                String leftTitle = leftPage.getTitle();
                String leftKicker = leftPage.getKicker();
                String leftAnalyticsID = leftPage.getAnalyticsID();
                // Sizes are packed as width in the high 32 bits and height in the low 32 bits
                long leftPackedSize = (long) (int) leftPageSize.width << 32 | (int) leftPageSize.height & 0xffffffffL;
                // A missing original size packs as 0, so both width and height read back as zero.
                long leftPackedOriginalSize = (long) (leftOriginalPageSize != null ? (int) leftOriginalPageSize.width : 0) << 32
                        | (leftOriginalPageSize != null ? (int) leftOriginalPageSize.height : 0) & 0xffffffffL;
                EditionPageFilePaths leftPaths = orientationToEditionPageFilePaths(leftOrientation);
                boolean leftNoAdsAfter = leftPage.getPage().isNoAdsAfter();
                CrosswordsPageModel leftCrosswords = leftOrientation.getCrosswords();
                ArrayList leftLinks = null;
                Iterable links = leftOrientation.getLinks();
                if (links != null) {
                    // collectionSizeOrDefault only sets the initial capacity; an iterable that is
                    // not a Collection starts at 10. A null link source leaves the page's link
                    // list null, not empty.
                    leftLinks = new ArrayList(CollectionsKt.collectionSizeOrDefault(links, 10));
                    for (ContentDataLink link : (Iterable<ContentDataLink>) links) {
                        EditionsLink.Companion companion = EditionsLink.Companion;
                        String guid = leftPage.getGuid();
                        leftLinks.add(companion.fromLegacyLink(guid, link));
                    }
                }
                Page page = new Page(leftId, leftIndex, leftTitle, leftKicker, leftAnalyticsID, leftPackedSize, leftPackedOriginalSize, leftPaths, leftNoAdsAfter, leftCrosswords, leftLinks, null);
                UUID rightId = UUID.fromString(rightPage.getGuid());
                String rightTitle = rightPage.getTitle();
                String rightKicker = rightPage.getKicker();
                String rightAnalyticsID = rightPage.getAnalyticsID();
                long rightPackedSize = (long) (int) rightPageSize.width << 32 | (int) rightPageSize.height & 0xffffffffL;
                long rightPackedOriginalSize = (long) (rightOriginalPageSize != null ? (int) rightOriginalPageSize.width : 0) << 32
                        | (rightOriginalPageSize != null ? (int) rightOriginalPageSize.height : 0) & 0xffffffffL;
                EditionPageFilePaths rightPaths = orientationToEditionPageFilePaths(rightOrientation);
                boolean rightNoAdsAfter = rightPage.getPage().isNoAdsAfter();
                CrosswordsPageModel rightCrosswords = rightOrientation.getCrosswords();
                Iterable rightLinksSource = rightOrientation.getLinks();
                ArrayList rightLinks;
                if (rightLinksSource != null) {
                    rightLinks = new ArrayList(CollectionsKt.collectionSizeOrDefault(rightLinksSource, 10));
                    for (ContentDataLink link : (Iterable<ContentDataLink>) rightLinksSource) {
                        EditionsLink.Companion companion = EditionsLink.Companion;
                        String guid = rightPage.getGuid();
                        rightLinks.add(companion.fromLegacyLink(guid, link));
                    }
                } else {
                    rightLinks = null;
                }
                Page rightPageModel = new Page(rightId, rightIndex, rightTitle, rightKicker, rightAnalyticsID, rightPackedSize, rightPackedOriginalSize, rightPaths, rightNoAdsAfter, rightCrosswords, rightLinks, null);
                // The counter moves past both pages, so the next page starts at rightIndex + 1.
                pageIndex = rightIndex;
                editionsSpreadModel = new EditionsSpreadModel.Spread(page, rightPageModel, null, 4, null);
            } else if (spreadViewModel.getFirstPage().isAdPage()) {
                String adID = spreadViewModel.getFirstPage().getAdID();
                SlotAdFlight slotAdFlight = spreadViewModel.getFirstPage().getSlotAdFlight();
                // With neither an ad id nor a slot flight, the spread is dropped. A slot flight
                // without an id is always shown. An id with no ad manager drops the spread.
                if (adID != null || slotAdFlight != null) {
                    // An ad with an id is only shown once the ad manager has loaded it
                    if (adID == null || (adManager != null && InternalAccessor.hasLoadedAdInternal(adManager, adID, issue.getAdsContainerPath()))) {
                        File adsContainerPath = issue.getAdsContainerPath();
                        editionsSpreadModel = new EditionsSpreadModel.Ad(new EditionsAd.Static(adID, adsContainerPath, slotAdFlight), null, 2, null);
                    }
                }
            } else if (leftPage != null) {
                PageOrientation backOrientation = leftPage.getPageOrientation(Orientation.PORTRAIT);
                Size backPageSize = backOrientation.getPageSize();
                Size backOriginalPageSize = backOrientation.getOriginalPageSize();
                int backIndex = pageIndex + 1;
                UUID backId = UUID.fromString(leftPage.getGuid());
                String backTitle = leftPage.getTitle();
                String backKicker = leftPage.getKicker();
                String backAnalyticsID = leftPage.getAnalyticsID();
                long backPackedSize = (long) (int) backPageSize.width << 32 | (int) backPageSize.height & 0xffffffffL;
                long backPackedOriginalSize = (long) (backOriginalPageSize != null ? (int) backOriginalPageSize.width : 0) << 32
                        | (backOriginalPageSize != null ? (int) backOriginalPageSize.height : 0) & 0xffffffffL;
                EditionPageFilePaths backPaths = orientationToEditionPageFilePaths(backOrientation);
                boolean backNoAdsAfter = leftPage.getPage().isNoAdsAfter();
                CrosswordsPageModel backCrosswords = backOrientation.getCrosswords();
                Iterable backLinksSource = backOrientation.getLinks();
                ArrayList backLinks;
                if (backLinksSource != null) {
                    backLinks = new ArrayList(CollectionsKt.collectionSizeOrDefault(backLinksSource, 10));
                    for (ContentDataLink link : (Iterable<ContentDataLink>) backLinksSource) {
                        EditionsLink.Companion companion = EditionsLink.Companion;
                        String guid = leftPage.getGuid();
                        backLinks.add(companion.fromLegacyLink(guid, link));
                    }
                } else {
                    backLinks = null;
                }
                Page backPage = new Page(backId, backIndex, backTitle, backKicker, backAnalyticsID, backPackedSize, backPackedOriginalSize, backPaths, backNoAdsAfter, backCrosswords, backLinks, null);
                pageIndex = backIndex;
                editionsSpreadModel = new EditionsSpreadModel.Back(backPage, null, 2, null);
            } else if (rightPage != null) {
                PageOrientation coverOrientation = rightPage.getPageOrientation(Orientation.PORTRAIT);
                Size coverPageSize = coverOrientation.getPageSize();
                Size coverOriginalPageSize = coverOrientation.getOriginalPageSize();
                int coverIndex = pageIndex + 1;
                UUID coverId = UUID.fromString(rightPage.getGuid());
                String coverTitle = rightPage.getTitle();
                String coverKicker = rightPage.getKicker();
                String coverAnalyticsID = rightPage.getAnalyticsID();
                long coverPackedSize = (long) (int) coverPageSize.width << 32 | (int) coverPageSize.height & 0xffffffffL;
                long coverPackedOriginalSize = (long) (coverOriginalPageSize != null ? (int) coverOriginalPageSize.width : 0) << 32
                        | (coverOriginalPageSize != null ? (int) coverOriginalPageSize.height : 0) & 0xffffffffL;
                EditionPageFilePaths coverPaths = orientationToEditionPageFilePaths(coverOrientation);
                boolean coverNoAdsAfter = rightPage.getPage().isNoAdsAfter();
                CrosswordsPageModel coverCrosswords = coverOrientation.getCrosswords();
                ArrayList coverLinks = null;
                Iterable coverLinksSource = coverOrientation.getLinks();
                if (coverLinksSource != null) {
                    coverLinks = new ArrayList(CollectionsKt.collectionSizeOrDefault(coverLinksSource, 10));
                    for (ContentDataLink link : (Iterable<ContentDataLink>) coverLinksSource) {
                        EditionsLink.Companion companion = EditionsLink.Companion;
                        String guid = rightPage.getGuid();
                        coverLinks.add(companion.fromLegacyLink(guid, link));
                    }
                }
                Page coverPage = new Page(coverId, coverIndex, coverTitle, coverKicker, coverAnalyticsID, coverPackedSize, coverPackedOriginalSize, coverPaths, coverNoAdsAfter, coverCrosswords, coverLinks, null);
                pageIndex = coverIndex;
                editionsSpreadModel = new EditionsSpreadModel.Cover(coverPage, null, 2, null);
            }
            // Ads that were not shown, and spreads with no pages and no ad, leave no model and add
            // no pages.
            if (editionsSpreadModel != null) {
                spreadModels.add(editionsSpreadModel);
            }
        }
        // Pages are collected in spread order, so allPages.get(k) holds the page with index k + 1;
        // ads add nothing.
        ArrayList allPages = new ArrayList();
        Iterator spreadIterator = spreadModels.iterator();
        while (spreadIterator.hasNext()) {
            EditionsSpreadModel spreadModel = (EditionsSpreadModel) spreadIterator.next();
            List spreadPages;
            if (spreadModel instanceof EditionsSpreadModel.Cover) {
                spreadPages = CollectionsKt.listOf(((EditionsSpreadModel.Cover) spreadModel).getPage());
            } else if (spreadModel instanceof EditionsSpreadModel.Back) {
                spreadPages = CollectionsKt.listOf(((EditionsSpreadModel.Back) spreadModel).getPage());
            } else if (spreadModel instanceof EditionsSpreadModel.Spread) {
                EditionsSpreadModel.Spread spread = (EditionsSpreadModel.Spread) spreadModel;
                spreadPages = CollectionsKt.listOf((Object[]) new Page[]{spread.getLeft(), spread.getRight()});
            } else if (spreadModel instanceof EditionsSpreadModel.Ad) {
                spreadPages = CollectionsKt.emptyList();
            } else {
                throw new NoWhenBranchMatchedException();
            }
            CollectionsKt.addAll(allPages, spreadPages);
        }
        Iterable articlesForToc = issue.getArticlesForToc();
        ArrayList articles = new ArrayList(CollectionsKt.collectionSizeOrDefault(articlesForToc, 10));
        Iterator articleIterator = articlesForToc.iterator();
        while (articleIterator.hasNext()) {
            Article article = (Article) articleIterator.next();
            String articleTitle = article.getTitle();
            String author = article.getAuthor();
            String articleKicker = article.getKicker();
            String shortDescription = article.getShortDescription();
            // Article pages are referenced by guid, so a malformed guid throws here as well.
            Iterable articlePages = article.getPages();
            ArrayList pageIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(articlePages, 10));
            Iterator pageIterator = articlePages.iterator();
            while (pageIterator.hasNext()) {
                fi.selbenix.editions.reader.model.Page articlePage = (fi.selbenix.editions.reader.model.Page) pageIterator.next();
                pageIds.add(UUID.fromString(articlePage.getGuid()));
            }
            fi.selbenix.editions.reader.model.Page firstPage = article.getFirstPage();
            // The first-page label is the 1-based page number as a string; for example,
            // indexInIssue 0 gives "1". getFirstPage is dereferenced, so it must not be null here.
            articles.add(new LegacyArticle(articleTitle, author, articleKicker, shortDescription, pageIds, String.valueOf(firstPage.getIndexInIssue() + 1)));
        }
        return new EditionsReaderModel(issueToEdition(issue, allPages, articles), spreadModels);
    }
}
