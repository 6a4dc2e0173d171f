/*
 * Models one page and links it to its issue, its article and up to two PageOrientation objects,
 * one for each screen orientation. The JSON constructor reads the guid and the optional ad and
 * analytics ids, and builds the orientations through their setters so each points back to this
 * page; jsonRepresentationInternal writes the same keys. The issue index, issue, article and slot
 * flag are not in the JSON: Issue sets the index and issue while loading, and the slot flag is
 * false after a reload.
 */
package fi.selbenix.editions.reader.model;

import androidx.annotation.Nullable;

import fi.selbenix.common.Orientation;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of an issue, with its portrait and landscape orientations. Ad pages carry the
 * identifier of their ad; slot ad pages are placeholders inserted by the view model.
 */
public class Page extends BaseModel {
    @Nullable private String mGuid;
    @Nullable private String mAnalyticsID;
    /**
     * A non-null value marks an ad page, and Issue's spread forming puts such a page alone on the
     * left.
     */
    @Nullable private String mAdID;
    private boolean mNoAdsAfter;
    private boolean mSlotAdPage;
    private int mIndexInIssue = -1;
    @Nullable private Issue mIssue;
    @Nullable private Article mArticle;
    @Nullable private PageOrientation mPortraitPageOrientation;
    @Nullable private PageOrientation mLandscapePageOrientation;

    public Page() {
    }

    public Page(JSONObject data) throws JSONParsingException, JSONException {
        super(data);
        // The guid is required: getString throws JSONException when it is missing, and
        // requiredJSONKeys lists it.
        mGuid = data.getString("guid");
        if (data.has("analyticsID")) {
            mAnalyticsID = data.getString("analyticsID");
        }
        // Read only when present, so a page without adID keeps a null id and counts as an ad page
        // only if it is marked as a slot ad page.
        if (data.has("adID")) {
            mAdID = data.getString("adID");
        }
        // Reads as false when absent, and jsonRepresentationInternal always writes it.
        mNoAdsAfter = data.optBoolean("noAdsAfter", false);
        // An absent key leaves that orientation null, so getPageOrientation returns null for it.
        if (data.has("portrait")) {
            setPortraitPageOrientation(new PageOrientation(data.getJSONObject("portrait")));
        }
        if (data.has("landscape")) {
            setLandscapePageOrientation(new PageOrientation(data.getJSONObject("landscape")));
        }
    }

    @Nullable public String getGuid() {
        return mGuid;
    }

    public void setGuid(@Nullable String guid) {
        mGuid = guid;
    }

    @Nullable public String getAnalyticsID() {
        return mAnalyticsID;
    }

    public void setAnalyticsID(@Nullable String analyticsID) {
        mAnalyticsID = analyticsID;
    }

    @Nullable public String getAdID() {
        return mAdID;
    }

    public void setAdID(@Nullable String adID) {
        mAdID = adID;
    }

    /**
     * A page with an ad identifier, or a slot ad placeholder.
     */
    public boolean isAdPage() {
        return mAdID != null || mSlotAdPage;
    }

    public boolean isSlotAdPage() {
        return mSlotAdPage;
    }

    public void setSlotAdPage(boolean slotAdPage) {
        mSlotAdPage = slotAdPage;
    }

    public boolean isNoAdsAfter() {
        return mNoAdsAfter;
    }

    public void setNoAdsAfter(boolean noAdsAfter) {
        mNoAdsAfter = noAdsAfter;
    }

    /**
     * Zero-based position in the issue's page list; -1 until the issue numbers its pages.
     */
    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public void setIndexInIssue(int indexInIssue) {
        mIndexInIssue = indexInIssue;
    }

    @Nullable public Issue getIssue() {
        return mIssue;
    }

    public void setIssue(@Nullable Issue issue) {
        mIssue = issue;
    }

    @Nullable public Article getArticle() {
        return mArticle;
    }

    public void setArticle(@Nullable Article article) {
        mArticle = article;
    }

    @Nullable public PageOrientation getPortraitPageOrientation() {
        return mPortraitPageOrientation;
    }

    /**
     * Also points the orientation back to this page.
     */
    public void setPortraitPageOrientation(@Nullable PageOrientation pageOrientation) {
        mPortraitPageOrientation = pageOrientation;
        if (pageOrientation != null) {
            pageOrientation.setPage(this);
        }
    }

    @Nullable public PageOrientation getLandscapePageOrientation() {
        return mLandscapePageOrientation;
    }

    public void setLandscapePageOrientation(@Nullable PageOrientation pageOrientation) {
        mLandscapePageOrientation = pageOrientation;
        if (pageOrientation != null) {
            pageOrientation.setPage(this);
        }
    }

    /**
     * INVALID has no orientation and gives null.
     */
    @Nullable public PageOrientation getPageOrientation(Orientation orientation) {
        if (orientation == Orientation.PORTRAIT) {
            return mPortraitPageOrientation;
        } else if (orientation == Orientation.LANDSCAPE) {
            return mLandscapePageOrientation;
        }
        return null;
    }

    public boolean hasPageOrientationForOrientation(Orientation orientation) {
        // False both for an orientation the page lacks and for any value that is neither portrait
        // nor landscape.
        return getPageOrientation(orientation) != null;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        // putOpt leaves null ids out, and the orientations are nested under the same portrait and
        // landscape keys the constructor reads.
        JSONObject obj = super.jsonRepresentationInternal();
        obj.putOpt("guid", mGuid);
        obj.putOpt("analyticsID", mAnalyticsID);
        obj.putOpt("adID", mAdID);
        obj.put("noAdsAfter", mNoAdsAfter);
        if (mPortraitPageOrientation != null) {
            obj.put("portrait", mPortraitPageOrientation.jsonRepresentation());
        }
        if (mLandscapePageOrientation != null) {
            obj.put("landscape", mLandscapePageOrientation.jsonRepresentation());
        }
        return obj;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        // Only guid is required; the ids, noAdsAfter and both orientations are optional on read.
        keys.add("guid");
        return keys;
    }

    @Override
    public String toString() {
        return "Page{guid='" + mGuid + "', indexInIssue=" + mIndexInIssue + ", adID='" + mAdID + "'}";
    }
}
