/*
 * Turns an XML issue description into an Issue model with its articles, pages, per-orientation
 * file references, thumbnails and ad markers. parse hands the stream to parsePrivate, which builds
 * a pull parser and calls parseIssueWithParser. That method passes the items element to
 * parseArticles, which calls parsePage, which calls parseObjectsPositioned and parseObject. Each
 * nested method starts on its own start tag and returns on its matching end tag, so the caller's
 * next() resumes right after that element. One AdInfo map per items element is filled while pages
 * are read, and spread-layout issues are adjusted once the document ends.
 */
package fi.selbenix.editions.reader.model;

import android.util.Xml;
import android.webkit.MimeTypeMap;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IssueXMLParser {
    /**
     * A null namespace makes require() skip the namespace check; parsePrivate also switches
     * namespace processing off, so tag names arrive exactly as written.
     */
    private static final String ns = null;

    /**
     * Expects a date and time followed by a numeric zone offset such as +0200; Locale.US keeps
     * parsing independent of the device language. SimpleDateFormat keeps mutable state, so one
     * instance of this parser should not parse on several threads at once.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);

    /**
     * Guards elements that only make sense inside a verticalpage or horizontalpage element; the
     * current orientation is null before the first of these and again after each one closes.
     */
    private void checkCurrentPageOrientationAtElement(PageOrientation currentPageOrientation, String elementName) throws XMLParsingException {
        if (currentPageOrientation == null) {
            throw new XMLParsingException("Current pageOrientation is null in '" + elementName + "' element");
        }
    }

    /**
     * Creates the orientation's file reference on first use, so ppreview, content_data, mdf,
     * bitmap_store and text_store inside one orientation all fill the same object.
     */
    private PageFileReference currentPageFileReference(PageOrientation currentPageOrientation) {
        PageFileReference result = currentPageOrientation.getPageFileReference();
        if (result == null) {
            result = new PageFileReference();
            currentPageOrientation.setPageFileReference(result);
        }
        return result;
    }

    /**
     * A missing attribute reads as false; otherwise the text goes through parseBoolean, so "1" and
     * "true" both give true.
     */
    private boolean getBooleanAttribute(XmlPullParser parser, String attributeName) {
        String attribute = parser.getAttributeValue(null, attributeName);
        return attribute != null && parseBoolean(attribute);
    }

    /**
     * The new orientation has no file reference yet; currentPageFileReference creates it lazily.
     * width and height are mandatory, while original_width and original_height may be absent and
     * then leave the original size null.
     */
    private PageOrientation getPageOrientation(XmlPullParser parser, Orientation orientation) throws XMLParsingException {
        PageOrientation pageOrientation = new PageOrientation();
        pageOrientation.setOrientation(orientation);

        Size pageSize = getSizeAttributes(parser, "width", "height");

        if (pageSize == null) {
            throw new XMLParsingException("Page size cannot be null");
        }
        pageOrientation.setPageSize(pageSize);
        Size pageOriginalSize = getSizeAttributes(parser, "original_width", "original_height");
        pageOrientation.setOriginalPageSize(pageOriginalSize);
        return pageOrientation;
    }

    /**
     * Returns null unless both attributes exist, so a lone width is ignored. Each value must lie
     * in 1..9999: width="768" height="1024" gives Size(768, 1024), while "0" or "10000" throws. A
     * non-numeric value makes Integer.parseInt throw NumberFormatException, which propagates to
     * the caller.
     */
    private Size getSizeAttributes(XmlPullParser parser, String widthAttributeName, String heightAttributeName) throws XMLParsingException {
        String widthString = parser.getAttributeValue(null, widthAttributeName);
        String heightString = parser.getAttributeValue(null, heightAttributeName);
        if (widthString != null && heightString != null) {
            int width = Integer.parseInt(widthString);
            int height = Integer.parseInt(heightString);
            if (width <= 0 || width >= 10000 || height <= 0 || height >= 10000) {
                throw new XMLParsingException("Invalid size");
            }
            return new Size(width, height);
        }
        return null;
    }

    /**
     * Called with the parser on the items start tag; returns on the items end tag with one Article
     * per item. currentArticle and currentArticlePages hold the state of the open item: a nested
     * item, or an article field outside any item, throws. Pages that parsePage drops come back as
     * null and are skipped. The ad map and needsToBeAmongAds are only passed through to parsePage.
     */
    private ArrayList<Article> parseArticles(XmlPullParser parser, HashMap<String, AdInfo> ads, boolean needsToBeAmongAds) throws XmlPullParserException, IOException, XMLParsingException {
        parser.require(XmlPullParser.START_TAG, null, "items");
        ArrayList<Article> articles = new ArrayList<>();
        Article currentArticle = null;
        ArrayList<Page> currentArticlePages = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                if (tagName.equals("item")) {
                    if (currentArticle != null) {
                        throw new XMLParsingException("Current article is not null when starting a new one");
                    }
                    currentArticle = new Article();
                    // Articles appear in the table of contents unless a later intent element says
                    // otherwise.
                    currentArticle.setShowInToc(true);
                    currentArticlePages = new ArrayList<>();
                } else if (tagName.equals("id")) {
                    if (currentArticle == null) {
                        throw new XMLParsingException("No article in '" + tagName + "' element.");
                    }
                    currentArticle.setID(parseText(parser));
                } else if (tagName.equals("id")) {
                    if (currentArticle == null) {
                        throw new XMLParsingException("No article in '" + tagName + "' element.");
                    }
                    currentArticle.setID(parseText(parser));
                } else if (tagName.equals("guid")) {
                    if (currentArticle == null) {
                        throw new XMLParsingException("No article in '" + tagName + "' element.");
                    }
                    currentArticle.setGuid(parseText(parser));
                } else if (tagName.equals("category")) {
                    if (currentArticle == null) {
                        throw new XMLParsingException("No article in '" + tagName + "' element.");
                    }
                    currentArticle.setKicker(parseText(parser));
                } else if (tagName.equals("title")) {
                    if (currentArticle == null) {
                        throw new XMLParsingException("No article in '" + tagName + "' element.");
                    }
                    currentArticle.setTitle(parseText(parser));
                } else if (tagName.equals("description")) {
                    if (currentArticle == null) {
                        throw new XMLParsingException("No article in '" + tagName + "' element.");
                    }
                    currentArticle.setShortDescription(parseText(parser));
                } else if (tagName.equals("author")) {
                    if (currentArticle == null) {
                        throw new XMLParsingException("No article in '" + tagName + "' element.");
                    }
                    currentArticle.setAuthor(parseText(parser));
                } else if (tagName.equals("intent")) {
                    if (currentArticle == null) {
                        throw new XMLParsingException("No article in '" + tagName + "' element.");
                    }
                    String intent = parseText(parser);
                    // Only the exact value not_shown_in_toc hides the article; an empty intent
                    // element yields "" and keeps it visible.
                    currentArticle.setShowInToc(!(intent != null && intent.equals("not_shown_in_toc")));
                } else if (tagName.equals("spread_layout")) {
                    if (currentArticle == null) {
                        throw new XMLParsingException("No article in '" + tagName + "' element.");
                    }
                    String spreadLayout = parseText(parser);
                    // Any value other than right, including an empty element, selects DEFAULT; an
                    // item with no spread_layout element never has the mode set here.
                    if (spreadLayout != null && spreadLayout.equals("right")) {
                        currentArticle.setSpreadLayoutMode(Article.SpreadLayoutMode.FIRST_PAGE_ON_RIGHT);
                    } else {
                        currentArticle.setSpreadLayoutMode(Article.SpreadLayoutMode.DEFAULT);
                    }
                } else if (tagName.equals("author")) {
                    if (currentArticle == null) {
                        throw new XMLParsingException("No article in '" + tagName + "' element.");
                    }
                    currentArticle.setAuthor(parseText(parser));
                } else if (tagName.equals("page")) {
                    if (currentArticle == null) {
                        throw new XMLParsingException("No article in '" + tagName + "' element.");
                    }
                    // parsePage consumes everything up to the page end tag, so the next() at the
                    // bottom of the loop moves past it.
                    Page page = parsePage(parser, ads, needsToBeAmongAds);
                    if(page != null){
                        page.setArticle(currentArticle);
                        currentArticlePages.add(page);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                String tagName = parser.getName();
                if (tagName.equals("item")) {
                    if (currentArticle == null){
                        throw new XMLParsingException("No article in '" + tagName + "' element end.");
                    }
                    // Pages are attached only when the item closes, in document order.
                    currentArticle.setPages(currentArticlePages);
                    articles.add(currentArticle);
                    currentArticle = null;
                    currentArticlePages = null;
                } else if (tagName.equals("items")) {
                    if (currentArticle != null) {
                        throw new XMLParsingException("Article not null in '" + tagName + "' element end.");
                    }
                    return articles;
                }
            }
            eventType = parser.next();
        }
        // Reached when the document ends before the items end tag.
        throw new XMLParsingException("Unexpected articles parsing end reached");
    }

    /**
     * "true" in any letter case short-circuits to true. Otherwise the string must be a positive
     * integer: "1" gives true, "0" gives false, and "false" or "yes" give false because parseInt
     * throws and the catch returns false.
     */
    private boolean parseBoolean(String string) {
        if (string == null) {
            return false;
        }
        try {
            return Boolean.parseBoolean(string) || Integer.parseInt(string) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Empty or missing text gives null without logging. Text that does not match mDateFormat is
     * logged and also gives null, so a bad published_date never fails the parse.
     */
    private Date parseDate(String dateString) {
        if (dateString == null || dateString.length() == 0) {
            return null;
        }

        try {
            return mDateFormat.parse(dateString);
        } catch (ParseException e) {
            Log.warn("Coulnd't parse date '" + dateString + "'.");
            return null;
        }
    }

    private String parseFilePath(String unparsed) throws XmlPullParserException, IOException, XMLParsingException {
        String prefix = "file://";
        if (!unparsed.startsWith(prefix)) {
            return null;
        }
        return unparsed.substring(prefix.length());
    }

    /**
     * Called on the issue start tag. Unlike the nested methods, it runs to the end of the document
     * rather than stopping at the issue end tag. Child elements only set fields on the Issue built
     * from the root element's attributes.
     */
    private Issue parseIssueWithParser(XmlPullParser parser) throws XmlPullParserException, IOException, XMLParsingException {
        parser.require(XmlPullParser.START_TAG, ns, "issue");
        Issue issue = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("issue")) {
                    String zoomEnabled = parser.getAttributeValue(null, "zoom_enabled");
                    String useSpreads = parser.getAttributeValue(null, "use_spreads");
                    // maximum_zoom_factor, metadata_version and package_version are converted
                    // before any check. If one is missing or non-numeric, the conversion throws
                    // here, and parsePrivate logs the exception and returns null.
                    float maximumZoomFactor = Float.parseFloat(parser.getAttributeValue(null, "maximum_zoom_factor"));
                    String publishedDate = parser.getAttributeValue(null, "published_date");
                    String displayType = parser.getAttributeValue(null, "display_type");
                    String productName = parser.getAttributeValue(null, "product_name");
                    String productTag = parser.getAttributeValue(null, "product_tag");
                    String product = parser.getAttributeValue(null, "product");
                    int metadataVersion = Integer.parseInt(parser.getAttributeValue(null, "metadata_version"));
                    int packageVersion = Integer.parseInt(parser.getAttributeValue(null, "package_version"));
                    String guid = parser.getAttributeValue(null, "guid");
                    String adSlotName = parser.getAttributeValue(null, "richie_ad_slot_name");
                    // guid and use_spreads must be present, both versions must be at least
                    // Issue.METADATA_VERSION_MINIMUM, and the zoom factor must lie in 1.0..10.0
                    // inclusive, so 0.5 or 12 fails. On failure every attribute is logged and null
                    // is returned without reading the rest of the document.
                    if (guid == null || useSpreads == null || metadataVersion < Issue.METADATA_VERSION_MINIMUM || packageVersion < Issue.METADATA_VERSION_MINIMUM || maximumZoomFactor < 1.0 || maximumZoomFactor > 10.0) {
                        Log.warn("Invalid issue element attributes:");
                        for (int i = 0; i < parser.getAttributeCount(); ++i) {
                            Log.warn("     '" + parser.getAttributeName(i) + "' = '" + parser.getAttributeValue(i) + "'");
                        }
                        return null;
                    }
                    // A missing zoom_enabled means no zooming, and a missing or empty
                    // published_date leaves the date null.
                    Date publishDate = parseDate(publishedDate);
                    boolean usesSpreadPageLayout = parseBoolean(useSpreads);
                    boolean supportsZooming = parseBoolean(zoomEnabled);
                    issue = new Issue();
                    issue.setGUID(guid);
                    issue.setMetadataVersion(metadataVersion);
                    issue.setPackageVersion(packageVersion);
                    issue.setVariantName(displayType);
                    issue.setProductName(productName);
                    issue.setProductTag(productTag);
                    issue.setProduct(product);
                    issue.setPublishDate(publishDate);
                    issue.setSupportsZooming(supportsZooming);
                    issue.setMaximumZoomFactor(maximumZoomFactor);
                    issue.setUsesSpreadLayout(usesSpreadPageLayout);
                    issue.setAdSlotName(adSlotName);
                } else if (name.equals("prerenderportraitsize_unzoomed")) {
                    if (issue == null) {
                        throw new XMLParsingException("No issue in '" + name + "' element.");
                    }
                    issue.setSupportsPortrait(true);
                } else if (name.equals("prerenderlandscapesize_unzoomed")) {
                    if (issue == null) {
                        throw new XMLParsingException("No issue in '" + name + "' element.");
                    }
                    issue.setSupportsLandscape(true);
                } else if (name.equals("issuedescription")) {
                    if (issue == null) {
                        throw new XMLParsingException("No issue in '" + name + "' element.");
                    }
                    issue.setTitle(parseText(parser));
                } else if (name.equals("longdescription")) {
                    if (issue == null) {
                        throw new XMLParsingException("No issue in '" + name + "' element.");
                    }
                    issue.setLongDescription(parseText(parser));
                } else if (name.equals("items")) {
                    if (issue == null) {
                        throw new XMLParsingException("No issue in '" + name + "' element.");
                    }
                    // A fresh ad map is made for each items element, so a second items element
                    // replaces both the articles and the ads of the first.
                    HashMap<String, AdInfo> adInfos = new HashMap<>();
                    // When the issue names an ad slot, pages marked replaceable_by_customized_ads
                    // are left out.
                    ArrayList<Article> articles = parseArticles(parser, adInfos, issue.getAdSlotName() != null);
                    for (Article article : articles) {
                        article.setIssue(issue);
                    }
                    issue.setArticles(articles);
                    issue.setAdInfos(adInfos);
                } else if (name.equals("common_bitmap_store")) {
                    issue.setCommonBitmapStorePath(parseFilePath(parseText(parser)));
                }
            }
            eventType = parser.next();
        }

        // Give ad pages screen-sized orientations in spread layouts
        if (issue != null && issue.usesSpreadLayout()) {
            // Existing landscape orientations of ad pages are kept as they are, while an added one
            // gets an empty file reference; portrait orientations are always resized.
            for (Page page : issue.getPages()) {
                if (page.getAdID() != null) {
                    if (!page.hasPageOrientationForOrientation(Orientation.LANDSCAPE)) {
                        PageOrientation landscapePageOrientation = new PageOrientation();
                        landscapePageOrientation.setOrientation(Orientation.LANDSCAPE);
                        landscapePageOrientation.setPageSize(issue.getScreenLandscapeSize());
                        landscapePageOrientation.setPageFileReference(new PageFileReference());
                        page.setLandscapePageOrientation(landscapePageOrientation);
                    }
                    if (page.hasPageOrientationForOrientation(Orientation.PORTRAIT)) {
                        page.getPortraitPageOrientation().setPageSize(issue.getScreenPortraitSize());
                    }
                }
            }

            // Force a single orientation on spreads whose pages don't all support both orientations
            for (Spread spread : issue.getSpreads()) {
                // Both flags start true and are narrowed by every page, so each stays true only if
                // all pages of the spread have that orientation; an empty spread keeps both and is
                // not forced. Example: one page with both orientations and one with portrait only
                // gives canRenderLandscape false, so the spread is forced to PORTRAIT.
                boolean canRenderPortrait = true;
                boolean canRenderLandscape = true;
                for (Page page : spread.getPages()) {
                    canRenderPortrait = canRenderPortrait && page.hasPageOrientationForOrientation(Orientation.PORTRAIT);
                    canRenderLandscape = canRenderLandscape && page.hasPageOrientationForOrientation(Orientation.LANDSCAPE);
                }
                // A spread whose pages share no orientation could not be shown in either
                // orientation.
                Assertions.assertTrue(canRenderPortrait || canRenderLandscape);
                if (!canRenderPortrait || !canRenderLandscape) {
                    spread.setForcedPageOrientation(canRenderPortrait ? Orientation.PORTRAIT : Orientation.LANDSCAPE);
                }
            }
        }

        return issue;
    }

    /**
     * Called on an object start tag; returns on its end tag. Each ad element with a non-empty tag
     * attribute registers an AdInfo keyed by that tag, so a repeated tag replaces the earlier
     * entry. It also marks the orientation's page with the tag as its ad ID. A missing or empty
     * tag throws.
     */
    private void parseObject(XmlPullParser parser, PageOrientation pageOrientation, HashMap<String, AdInfo> adInfos) throws XmlPullParserException, IOException, XMLParsingException {
        parser.require(XmlPullParser.START_TAG, null, "object");
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("richie_ad")) {
                    String adIdentifier = parser.getAttributeValue(null, "tag");
                    if (adIdentifier != null && adIdentifier.length() > 0) {
                        AdInfo adInfo = new AdInfo();
                        adInfo.setIdentifier(adIdentifier);
                        adInfos.put(adIdentifier, adInfo);
                        Page page = pageOrientation.getPage();
                        page.setAdID(adIdentifier);
                    } else {
                        throw new XMLParsingException("Invalid '" + name + "' element, adID = '" + adIdentifier + "'");
                    }
                }
            }
            if (eventType == XmlPullParser.END_TAG) {
                String name = parser.getName();
                if (name.equals("object")) {
                    return;
                }
            }
            eventType = parser.next();
        }
        throw new XMLParsingException("Unexpected page parsing end reached");
    }

    /**
     * Hands each object child to parseObject and returns on the objects_positioned end tag; other
     * children are passed over.
     */
    private void parseObjectsPositioned(XmlPullParser parser, PageOrientation pageOrientation, HashMap<String, AdInfo> adInfos) throws XmlPullParserException, IOException, XMLParsingException {
        parser.require(XmlPullParser.START_TAG, null, "objects_positioned");
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("object")) {
                    parseObject(parser, pageOrientation, adInfos);
                }
            }
            if (eventType == XmlPullParser.END_TAG) {
                String name = parser.getName();
                if (name.equals("objects_positioned")) {
                    return;
                }
            }
            eventType = parser.next();
        }
        throw new XMLParsingException("Unexpected page parsing end reached");
    }

    /**
     * Called on the page start tag. The first loop pass sees that same tag, which is how the page
     * element's own attributes are read. Orientation elements open a PageOrientation that the file
     * elements after them fill, and its closing tag decides the file type. Returns null for a page
     * replaceable by customized ads when the issue has an ad slot, so the caller drops it.
     */
    private Page parsePage(XmlPullParser parser, HashMap<String, AdInfo> adInfos, boolean needsToBeAmongAds) throws XmlPullParserException, IOException, XMLParsingException {
        parser.require(XmlPullParser.START_TAG, null, "page");
        Page page = new Page();
        PageOrientation currentPageOrientation = null;
        int eventType = parser.getEventType();
        boolean replaceableByCustomizedAds = false;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("guid")) {
                    page.setGuid(parseText(parser));
                } else if (name.equals("analytics_id")) {
                    page.setAnalyticsID(parseText(parser));
                } else if (name.equals("page")) {
                    // Missing attributes read as false.
                    replaceableByCustomizedAds = getBooleanAttribute(parser, "replaceable_by_customized_ads");
                    boolean noAdsAfter = getBooleanAttribute(parser, "no_ads_after");
                    page.setNoAdsAfter(noAdsAfter);
                } else if (name.equals("verticalpage")) {
                    currentPageOrientation = getPageOrientation(parser, Orientation.PORTRAIT);
                    page.setPortraitPageOrientation(currentPageOrientation);
                } else if (name.equals("horizontalpage")) {
                    currentPageOrientation = getPageOrientation(parser, Orientation.LANDSCAPE);
                    page.setLandscapePageOrientation(currentPageOrientation);
                } else if (name.equals("ppreview")) {
                    checkCurrentPageOrientationAtElement(currentPageOrientation, name);
                    String filePath = parseFilePath(parseText(parser));
                    currentPageFileReference(currentPageOrientation).setFilePath(filePath);
                } else if (name.equals("content_data")) {
                    checkCurrentPageOrientationAtElement(currentPageOrientation, name);
                    String contentDataPath = parseFilePath(parseText(parser));
                    currentPageFileReference(currentPageOrientation).setContentDataPath(contentDataPath);
                } else if (name.equals("objects_positioned")) {
                    if (currentPageOrientation == null) {
                        throw new XMLParsingException("Current pageOrientation is null in '" + name + "' element");
                    }
                    parseObjectsPositioned(parser, currentPageOrientation, adInfos);
                } else if (name.equals("mdf")) {
                    checkCurrentPageOrientationAtElement(currentPageOrientation, name);
                    String mdfPath = parseFilePath(parseText(parser));
                    currentPageFileReference(currentPageOrientation).setMdfPath(mdfPath);
                } else if (name.equals("bitmap_store")) {
                    checkCurrentPageOrientationAtElement(currentPageOrientation, name);
                    String bitmapStorePath = parseFilePath(parseText(parser));
                    currentPageFileReference(currentPageOrientation).setBitmapStorePath(bitmapStorePath);
                } else if (name.equals("text_store")) {
                    checkCurrentPageOrientationAtElement(currentPageOrientation, name);
                    String textStorePath = parseFilePath(parseText(parser));
                    currentPageFileReference(currentPageOrientation).setTextStorePath(textStorePath);
                } else if (name.equals("thumbnail")) {
                    if (currentPageOrientation == null) {
                        throw new XMLParsingException("Current pageOrientation is null in '" + name + "' element");
                    }
                    // Thumbnail size is optional and stays null without both attributes. The
                    // thumbnail gets its own file reference rather than the orientation's shared
                    // one, and it replaces any earlier thumbnail list, so only the last thumbnail
                    // of an orientation is kept.
                    Size thumbnailSize = getSizeAttributes(parser, "width", "height");
                    String thumbnailPath = parseFilePath(parseText(parser));
                    PageFileReference ref = new PageFileReference();
                    ref.setFilePath(thumbnailPath);
                    Thumbnail thumbnail = new Thumbnail();
                    thumbnail.setFileReference(ref);
                    thumbnail.setSize(thumbnailSize);
                    currentPageOrientation.setThumbnails(new ArrayList<>(Arrays.asList(thumbnail)));
                }
            }
            if (eventType == XmlPullParser.END_TAG) {
                String name = parser.getName();
                if (name.equals("verticalpage") || name.equals("horizontalpage")) {
                    // Note: sometimes in the verticalpage and horizontalpage there is no
                    // ppreview or object tags!
                    PageFileReference ref = currentPageFileReference(currentPageOrientation);
                    // The call above creates a reference if no file element appeared, so every
                    // closed orientation ends with a typed reference. With a ppreview path the
                    // type comes from its extension: "/data/p1.pdf" passes "pdf" to
                    // typeFromFileExtension. Without one, the type is MDF if an mdf path was given
                    // and UNKNOWN otherwise.
                    String filePath = ref.getFilePath();
                    if (filePath == null) {
                        if (ref.getMdfPath() != null) {
                            ref.setType(PageFileReference.PageFileReferenceType.MDF);
                        } else {
                            ref.setType(PageFileReference.PageFileReferenceType.UNKNOWN);
                        }
                    } else {
                        ref.setType(PageFileReference.typeFromFileExtension(MimeTypeMap.getFileExtensionFromUrl(filePath)));
                    }
                    // Clearing the orientation makes file elements between orientations throw, and
                    // lets the page end tag assert that no orientation was left open.
                    currentPageOrientation = null;
                } else if (name.equals("page")) {
                    Assertions.assertTrue(currentPageOrientation == null);
                    if (replaceableByCustomizedAds && needsToBeAmongAds) {
                        return null;
                    }
                    return page;
                }
            }
            eventType = parser.next();
        }
        throw new XMLParsingException("Unexpected page parsing end reached");
    }

    /**
     * Namespace processing is off, the encoding is left for the parser to detect, and nextTag()
     * moves to the root start tag, which parseIssueWithParser requires to be issue. Any exception
     * is logged and turns into a null result. The stream is closed in every case, so the caller
     * must not reuse it.
     */
    private Issue parsePrivate(InputStream stream) throws XmlPullParserException, IOException, XMLParsingException {
        Issue result = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            parser.nextTag();
            result = parseIssueWithParser(parser);
        } catch (Exception e) {
            Log.error("Parsing issue failed with exception", e);
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
                Log.error("Closing issue InputStream failed with exception", e);
            }
        }
        return result;
    }

    /**
     * Reads the text of a text-only element and leaves the parser on its end tag, so the caller's
     * next() moves on: <title>News</title> gives "News". For an empty element next() already lands
     * on the end tag and "" is returned.
     */
    private String parseText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Returns null when the issue element fails validation or when parsePrivate has logged a
     * failure, so callers must check for null. Any exception that still escapes is logged and
     * wrapped in XMLParsingException with its cause kept.
     */
    public Issue parse(InputStream stream) throws XMLParsingException {
        Issue result = null;
        try {
            result = parsePrivate(stream);
        } catch (Exception e) {
            Log.error("Parsing issue failed with exception", e);
            throw new XMLParsingException("XML parsing error", e);
        }
        return result;
    }
}
