/*
 * Holds one issue's metadata and its pages, articles, ad infos and spreads, and converts all of it
 * to and from the issue JSON. Loading starts in loadIssue, which reads the file as UTF-8 and
 * passes it to the JSON constructor. The constructor builds the pages first, numbering each one
 * and giving it this issue, then the articles, then the ad infos keyed by identifier;
 * jsonRepresentationInternal writes the same keys back. Spreads are not stored: getSpreads forms
 * them lazily from the page list and the spread-layout flag, and setArticles or
 * setUsesSpreadLayout drop them. Screen sizes come from one static DisplayEnvironment shared by
 * every issue, so configure has to run before sizes are read.
 */
package fi.selbenix.editions.reader.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.editions.reader.model.view.DisplayEnvironment;
import fi.selbenix.editions.reader.util.StreamUtilsKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An issue's metadata: its attributes, articles and pages, the spreads the pages form, and its
 * ads. It is parsed from the issue XML once and then kept on disk as JSON (see loadIssue and
 * jsonRepresentation). Where the issue's files are read from is set after loading, through
 * setIssueFileSource.
 */
public class Issue extends BaseModel {

    /**
     * Version of the issue JSON and state files this code writes and reads.
     */
    public static final int CURRENT_FILE_FORMAT_VERSION = 3;
    public static final int METADATA_VERSION_MINIMUM = 1;
    public static final int ARCHIVE_VERSION_MINIMUM = 1;

    /**
     * Compared without regard to case against the variant name in isNativeRenderVariant.
     */
    private static final String NATIVE_RENDER_VARIANT = "native";

    /**
     * Screen sizes of both orientations, given once by the reader before any issue is built.
     */
    @Nullable private static DisplayEnvironment sDisplayEnvironment;

    /**
     * Doubles as the issue id returned by getID; the JSON constructor reads it with getString, so
     * it is required on load.
     */
    @Nullable private String mGUID;
    private int mMetadataVersion;
    private int mPackageVersion;
    @Nullable private String mVariantName;
    @Nullable private String mProductName;
    @Nullable private String mProductTag;
    @Nullable private String mProduct;
    @Nullable private Date mPublishDate;
    private boolean mSupportsZooming;
    /**
     * Defaults to 1 only for issues built with the no-argument constructor; the JSON constructor
     * always overwrites it with the stored value.
     */
    private float mMaximumZoomFactor = 1.0f;
    private boolean mUsesSpreadLayout;
    @Nullable private String mAdSlotName;
    private boolean mSupportsPortrait;
    private boolean mSupportsLandscape;
    @Nullable private String mTitle;
    @Nullable private String mLongDescription;
    @Nullable private String mCommonBitmapStorePath;
    /**
     * These three collections start empty, so their getters never return null before a setter or
     * the JSON constructor runs.
     */
    @NonNull private ArrayList<Article> mArticles = new ArrayList<>();
    @NonNull private ArrayList<Page> mPages = new ArrayList<>();
    @NonNull private HashMap<String, AdInfo> mAdInfos = new HashMap<>();
    /**
     * Null means the spreads are not formed yet; getSpreads fills this field, and setArticles and
     * setUsesSpreadLayout clear it.
     */
    @Nullable private ArrayList<Spread> mSpreads;

    /**
     * Neither this field nor the ads container path is written to JSON, so both are null after
     * loadIssue until they are set again.
     */
    @Nullable private IssueFileSource mIssueFileSource;
    @Nullable private File mAdsContainerPath;

    public Issue() {
    }

    /**
     * Throws JSONException when a required key is missing or has the wrong type, and
     * JSONParsingException for any file format version other than the current one.
     */
    public Issue(JSONObject data) throws JSONParsingException, JSONException {
        super(data);
        // Only an exact match passes: a file written at version 2, or at a later 4, is rejected
        // rather than migrated.
        if (data.getInt("fileFormatVersion") != CURRENT_FILE_FORMAT_VERSION) {
            throw new JSONParsingException("Wrong issue file format version in '" + data.getInt("fileFormatVersion") + "'");
        }
        mGUID = data.getString("guid");
        mMetadataVersion = data.getInt("metadataVersion");
        mPackageVersion = data.getInt("packageVersion");
        mVariantName = optString(data, "variantName");
        mProductName = optString(data, "productName");
        mProductTag = optString(data, "productTag");
        mProduct = optString(data, "product");
        // Stored as milliseconds since the epoch, as jsonRepresentationInternal writes it; an
        // absent key leaves the date null.
        if (data.has("publishDate")) {
            mPublishDate = new Date(data.getLong("publishDate"));
        }
        mSupportsZooming = data.getBoolean("supportsZooming");
        mMaximumZoomFactor = (float) data.getDouble("maximumZoomFactor");
        mUsesSpreadLayout = data.getBoolean("usesSpreadLayout");
        mAdSlotName = optString(data, "adSlotName");
        // Absent orientation flags read as false.
        mSupportsPortrait = data.optBoolean("supportsPortrait", false);
        mSupportsLandscape = data.optBoolean("supportsLandscape", false);
        mTitle = optString(data, "title");
        mLongDescription = optString(data, "longDescription");
        mCommonBitmapStorePath = optString(data, "commonBitmapStorePath");

        ArrayList<Page> pages = new ArrayList<>();
        for (JSONObject pageData : jsonObjectArray(data.getJSONArray("pages"))) {
            Page page = new Page(pageData);
            page.setIssue(this);
            // The index is taken before add, so indexes run 0, 1, 2 in JSON array order and match
            // each page's position in mPages.
            page.setIndexInIssue(pages.size());
            pages.add(page);
        }
        mPages = pages;

        // Articles find their pages through the page indexes they stored, so the pages above come
        // first.
        ArrayList<Article> articles = new ArrayList<>();
        for (JSONObject articleData : jsonObjectArray(data.getJSONArray("articles"))) {
            Article article = new Article(articleData);
            article.setIssue(this);
            article.awakeFromJSONRepresentation();
            articles.add(article);
        }
        mArticles = articles;

        HashMap<String, AdInfo> adInfos = new HashMap<>();
        // Ad infos are optional and read with optJSONArray, unlike pages and articles, which use
        // getJSONArray and throw when the key is absent.
        for (JSONObject adInfoData : jsonObjectArray(data.optJSONArray("adInfos"))) {
            AdInfo adInfo = new AdInfo(adInfoData);
            // Keyed by identifier, so when two entries share an identifier only the later one is
            // kept.
            adInfos.put(adInfo.getIdentifier(), adInfo);
        }
        mAdInfos = adInfos;
    }

    /**
     * Treats an absent key and an explicit JSON null alike and gives null; this pairs with putOpt
     * on write, which leaves null values out, so a null field comes back as null after a round
     * trip.
     */
    private static String optString(JSONObject data, String key) throws JSONException {
        return data.has(key) && !data.isNull(key) ? data.getString(key) : null;
    }

    /**
     * Sets the static environment used by every Issue's size getters; a later call replaces it for
     * all issues, including ones already built.
     */
    public static void configure(DisplayEnvironment displayEnvironment) {
        sDisplayEnvironment = displayEnvironment;
    }

    /**
     * Reads an issue from the JSON file written from its jsonRepresentation. Throws for a missing
     * or unreadable file, or for JSON of another file format version.
     */
    public static Issue loadIssue(File file) throws Exception {
        byte[] bytes;
        // The finally block closes the stream even when reading throws, and the bytes are decoded
        // as UTF-8 only after the stream is closed.
        InputStream stream = new FileInputStream(file);
        try {
            bytes = StreamUtilsKt.richie_readAllBytes(stream);
        } finally {
            stream.close();
        }
        return new Issue(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
    }

    /**
     * The issue's id is its guid.
     */
    @Nullable public String getID() {
        return mGUID;
    }

    @Nullable public String getGUID() {
        return mGUID;
    }

    public void setGUID(@Nullable String guid) {
        mGUID = guid;
    }

    public int getMetadataVersion() {
        return mMetadataVersion;
    }

    public void setMetadataVersion(int metadataVersion) {
        mMetadataVersion = metadataVersion;
    }

    public int getPackageVersion() {
        return mPackageVersion;
    }

    public void setPackageVersion(int packageVersion) {
        mPackageVersion = packageVersion;
    }

    @Nullable public String getVariantName() {
        return mVariantName;
    }

    public void setVariantName(@Nullable String variantName) {
        mVariantName = variantName;
    }

    /**
     * Pages of the native variant are MDF pages drawn by the native renderer, which needs the
     * issue's common bitmap store.
     */
    public boolean isNativeRenderVariant() {
        // equalsIgnoreCase gives false for a null variant name, so an issue without one is never
        // native; "Native" and "NATIVE" both match.
        return NATIVE_RENDER_VARIANT.equalsIgnoreCase(mVariantName);
    }

    @Nullable public String getProductName() {
        return mProductName;
    }

    public void setProductName(@Nullable String productName) {
        mProductName = productName;
    }

    @Nullable public String getProductTag() {
        return mProductTag;
    }

    public void setProductTag(@Nullable String productTag) {
        mProductTag = productTag;
    }

    @Nullable public String getProduct() {
        return mProduct;
    }

    public void setProduct(@Nullable String product) {
        mProduct = product;
    }

    @Nullable public Date getPublishDate() {
        return mPublishDate;
    }

    public void setPublishDate(@Nullable Date publishDate) {
        mPublishDate = publishDate;
    }

    public boolean supportsZooming() {
        return mSupportsZooming;
    }

    public void setSupportsZooming(boolean supportsZooming) {
        mSupportsZooming = supportsZooming;
    }

    public float getMaximumZoomFactor() {
        return mMaximumZoomFactor;
    }

    public void setMaximumZoomFactor(float maximumZoomFactor) {
        mMaximumZoomFactor = maximumZoomFactor;
    }

    public boolean usesSpreadLayout() {
        return mUsesSpreadLayout;
    }

    public void setUsesSpreadLayout(boolean usesSpreadLayout) {
        mUsesSpreadLayout = usesSpreadLayout;
        // createSpreads branches on this flag, so spreads formed under the old value are dropped;
        // the next getSpreads forms new ones, and any changes made to the old spreads are lost.
        mSpreads = null;
    }

    @Nullable public String getAdSlotName() {
        return mAdSlotName;
    }

    public void setAdSlotName(@Nullable String adSlotName) {
        mAdSlotName = adSlotName;
    }

    public boolean supportsPortrait() {
        return mSupportsPortrait;
    }

    public void setSupportsPortrait(boolean supportsPortrait) {
        mSupportsPortrait = supportsPortrait;
    }

    public boolean supportsLandscape() {
        return mSupportsLandscape;
    }

    public void setSupportsLandscape(boolean supportsLandscape) {
        mSupportsLandscape = supportsLandscape;
    }

    @Nullable public String getTitle() {
        return mTitle;
    }

    public void setTitle(@Nullable String title) {
        mTitle = title;
    }

    @Nullable public String getLongDescription() {
        return mLongDescription;
    }

    public void setLongDescription(@Nullable String longDescription) {
        mLongDescription = longDescription;
    }

    @Nullable public String getCommonBitmapStorePath() {
        return mCommonBitmapStorePath;
    }

    public void setCommonBitmapStorePath(@Nullable String commonBitmapStorePath) {
        mCommonBitmapStorePath = commonBitmapStorePath;
    }

    @NonNull public ArrayList<Article> getArticles() {
        return mArticles;
    }

    /**
     * The issue's pages are the articles' pages in article order. Each page is numbered by its
     * position and gets this issue; the spreads are formed again on the next getSpreads.
     */
    public void setArticles(@NonNull ArrayList<Article> articles) {
        mArticles = articles;
        // Example: an article with two pages, one with null pages and one with three pages give
        // pages indexed 0 to 4; the article with null pages adds nothing.
        ArrayList<Page> pages = new ArrayList<>();
        for (Article article : articles) {
            ArrayList<Page> articlePages = article.getPages();
            if (articlePages == null) {
                continue;
            }
            for (Page page : articlePages) {
                page.setIssue(this);
                page.setIndexInIssue(pages.size());
                pages.add(page);
            }
        }
        mPages = pages;
        mSpreads = null;
    }

    /**
     * Articles listed in the table of contents: those shown in it that have pages.
     */
    @NonNull public List<Article> getArticlesForToc() {
        // The result keeps the order of mArticles.
        List<Article> result = new ArrayList<>();
        for (Article article : mArticles) {
            if (article.isShownInToc() && article.getPages() != null && !article.getPages().isEmpty()) {
                result.add(article);
            }
        }
        return result;
    }

    @NonNull public List<Page> getPages() {
        return mPages;
    }

    @NonNull public HashMap<String, AdInfo> getAdInfos() {
        return mAdInfos;
    }

    public void setAdInfos(@NonNull HashMap<String, AdInfo> adInfos) {
        mAdInfos = adInfos;
    }

    @NonNull public ArrayList<String> getAdIdentifiers() {
        // Returns a new list in the map's iteration order, so changing it does not touch mAdInfos.
        return new ArrayList<>(mAdInfos.keySet());
    }

    @Nullable public IssueFileSource getIssueFileSource() {
        return mIssueFileSource;
    }

    public void setIssueFileSource(@Nullable IssueFileSource issueFileSource) {
        mIssueFileSource = issueFileSource;
    }

    @Nullable public File getAdsContainerPath() {
        return mAdsContainerPath;
    }

    public void setAdsContainerPath(@Nullable File adsContainerPath) {
        mAdsContainerPath = adsContainerPath;
    }

    /**
     * The portrait screen size given through configure; zero before that.
     */
    @NonNull public Size getScreenPortraitSize() {
        // Falls back to a new zero-by-zero size rather than null, so callers always get a value.
        return sDisplayEnvironment != null ? sDisplayEnvironment.getScreenPortraitSize() : new Size(0, 0);
    }

    @NonNull public Size getScreenLandscapeSize() {
        // Has the same zero fallback as the portrait size when configure has not run.
        return sDisplayEnvironment != null ? sDisplayEnvironment.getScreenLandscapeSize() : new Size(0, 0);
    }

    /**
     * Formed once and kept, so changes made to a spread (such as a forced orientation) stay.
     * Without spread layout every page is a spread of its own, on the left. With spread layout the
     * first page is the cover, alone on the right, and ad pages stand alone on the left; the other
     * pages pair up left and right, except that the first page of an article laid out
     * "first page on right" never starts a pair, so a page left waiting before it stands alone. A
     * page left waiting at the end is the back page.
     */
    @NonNull public List<Spread> getSpreads() {
        if (mSpreads == null) {
            mSpreads = createSpreads();
        }
        return mSpreads;
    }

    /**
     * Walks mPages once and holds at most one page in pendingLeft while it waits for a right
     * partner. Example with spread layout: cover P0, pages P1 and P2, ad P3, page P4, then P5 as
     * the first page of a first-page-on-right article, then P6. These give (none, P0), (P1, P2),
     * (P3, none), (P4, none), (none, P5), (P6, none), indexed 0 to 5.
     */
    private ArrayList<Spread> createSpreads() {
        ArrayList<Spread> spreads = new ArrayList<>();
        Page pendingLeft = null;
        for (int index = 0; index < mPages.size(); index++) {
            Page page = mPages.get(index);
            if (!mUsesSpreadLayout) {
                addSpread(spreads, page, null);
            } else if (index == 0) {
                addSpread(spreads, null, page);
            } else if (page.getAdID() != null) {
                // A waiting page is added first as its own left spread, so the spreads keep page
                // order.
                if (pendingLeft != null) {
                    addSpread(spreads, pendingLeft, null);
                    pendingLeft = null;
                }
                addSpread(spreads, page, null);
            } else if (isFirstPageOnRight(page)) {
                if (pendingLeft != null) {
                    addSpread(spreads, pendingLeft, null);
                    pendingLeft = null;
                }
                addSpread(spreads, null, page);
            } else if (pendingLeft != null) {
                addSpread(spreads, pendingLeft, page);
                pendingLeft = null;
            } else {
                pendingLeft = page;
            }
        }
        if (pendingLeft != null) {
            addSpread(spreads, pendingLeft, null);
        }
        return spreads;
    }

    /**
     * Compares the page by identity with the first page of its own article; no article, another
     * layout mode, or a null or empty page list each give false.
     */
    private static boolean isFirstPageOnRight(Page page) {
        Article article = page.getArticle();
        if (article == null || article.getSpreadLayoutMode() != Article.SpreadLayoutMode.FIRST_PAGE_ON_RIGHT) {
            return false;
        }
        ArrayList<Page> pages = article.getPages();
        return pages != null && !pages.isEmpty() && pages.get(0) == page;
    }

    private void addSpread(List<Spread> spreads, @Nullable Page left, @Nullable Page right) {
        Spread spread = new Spread();
        spread.setIssue(this);
        // The index is the count of spreads already added, so spreads are numbered from 0 in list
        // order.
        spread.setIndexInIssue(spreads.size());
        spread.setLeftPage(left);
        spread.setRightPage(right);
        spreads.add(spread);
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject obj = super.jsonRepresentationInternal();
        obj.put("fileFormatVersion", CURRENT_FILE_FORMAT_VERSION);
        obj.putOpt("guid", mGUID);
        obj.put("metadataVersion", mMetadataVersion);
        obj.put("packageVersion", mPackageVersion);
        obj.putOpt("variantName", mVariantName);
        obj.putOpt("productName", mProductName);
        obj.putOpt("productTag", mProductTag);
        obj.putOpt("product", mProduct);
        if (mPublishDate != null) {
            // Written as epoch milliseconds and read back by the constructor as new Date(long).
            obj.put("publishDate", mPublishDate.getTime());
        }
        obj.put("supportsZooming", mSupportsZooming);
        // Cast to double here, then read back with getDouble and cast to float.
        obj.put("maximumZoomFactor", (double) mMaximumZoomFactor);
        obj.put("usesSpreadLayout", mUsesSpreadLayout);
        obj.putOpt("adSlotName", mAdSlotName);
        obj.put("supportsPortrait", mSupportsPortrait);
        obj.put("supportsLandscape", mSupportsLandscape);
        obj.putOpt("title", mTitle);
        obj.putOpt("longDescription", mLongDescription);
        obj.putOpt("commonBitmapStorePath", mCommonBitmapStorePath);

        // Pages are written in mPages order, which the constructor uses to renumber them from 0 on
        // load.
        JSONArray pages = new JSONArray();
        for (Page page : mPages) {
            pages.put(page.jsonRepresentation());
        }
        obj.put("pages", pages);

        JSONArray articles = new JSONArray();
        for (Article article : mArticles) {
            articles.put(article.jsonRepresentation());
        }
        obj.put("articles", articles);

        JSONArray adInfos = new JSONArray();
        // Written in HashMap order, so the array order can differ between writes; loading keys the
        // entries by identifier again, so reading does not depend on that order.
        for (AdInfo adInfo : mAdInfos.values()) {
            adInfos.put(adInfo.jsonRepresentation());
        }
        obj.put("adInfos", adInfos);
        return obj;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        // Adds exactly the keys the JSON constructor reads with get methods; keys read with has,
        // opt or optString are left off.
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("fileFormatVersion");
        keys.add("guid");
        keys.add("metadataVersion");
        keys.add("packageVersion");
        keys.add("supportsZooming");
        keys.add("maximumZoomFactor");
        keys.add("usesSpreadLayout");
        keys.add("pages");
        keys.add("articles");
        return keys;
    }

    @Override
    public String toString() {
        return "Issue{guid='" + mGUID + "', title='" + mTitle + "', pages=" + mPages.size() + "}";
    }
}
