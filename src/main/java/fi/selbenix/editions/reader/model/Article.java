/*
 * Models one article of an issue. The constructor reads the scalar fields from JSON, and the page
 * list is filled in a later step that maps the stored pageIndexes onto the owning issue's pages
 * and links each page back to this article. Callers must therefore set the issue before
 * awakeFromJSONRepresentation runs. Serialization reverses this by writing each page's index in
 * the issue, and the spread layout mode travels as an integer code.
 */
package fi.selbenix.editions.reader.model;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article extends BaseModel {
    public enum SpreadLayoutMode {
        INVALID,
        DEFAULT,
        FIRST_PAGE_ON_LEFT,
        FIRST_PAGE_ON_RIGHT;

        /**
         * Codes 1, 2 and 3 give DEFAULT, FIRST_PAGE_ON_LEFT and FIRST_PAGE_ON_RIGHT; any other
         * value, such as 0 or 7, gives INVALID.
         */
        public static SpreadLayoutMode fromInt(int value) {
            if (value == 1) {
                return DEFAULT;
            } else if (value == 2) {
                return FIRST_PAGE_ON_LEFT;
            } else if (value == 3) {
                return FIRST_PAGE_ON_RIGHT;
            }
            return INVALID;
        }

        public int toInt() {
            if (this == DEFAULT) {
                return 1;
            } else if (this == FIRST_PAGE_ON_LEFT) {
                return 2;
            } else if (this == FIRST_PAGE_ON_RIGHT) {
                return 3;
            }
            // INVALID becomes 0, so an unknown code read in, say 7, is written back as 0.
            return 0;
        }
    }

    @Nullable private String mID;
    @Nullable private String mGuid;
    @Nullable private String mTitle;
    @Nullable private String mAuthor;
    @Nullable private String mKicker;
    @Nullable private String mShortDescription;
    private boolean mShowInToc;
    @Nullable private Issue mIssue;
    @Nullable private ArrayList<Page> mPages;
    @Nullable private SpreadLayoutMode mSpreadLayoutMode;

    public Article() {

    }

    public Article(JSONObject data) throws JSONParsingException, JSONException {
        super(data);
        // id and showInTOC are read without a has check, so JSON lacking either throws
        // JSONException even though only pageIndexes is in requiredJSONKeys.
        mID = data.getString("id");
        if (data.has("guid")) {
            mGuid = data.getString("guid");
        }

        if (data.has("title")) {
            mTitle = data.getString("title");
        }

        if (data.has("author")) {
            mAuthor = data.getString("author");
        }

        if (data.has("kicker")) {
            mKicker = data.getString("kicker");
        }

        if (data.has("shortDescription")) {
            mShortDescription = data.getString("shortDescription");
        }

        mShowInToc = data.getBoolean("showInTOC");

        // The mode stays null when the key is absent, and is then also left out on serialization.
        if (data.has("spreadLayoutMode")) {
            mSpreadLayoutMode = SpreadLayoutMode.fromInt(data.getInt("spreadLayoutMode"));
        }
    }

    @Override
    public void awakeFromJSONRepresentation(JSONObject data) {
        super.awakeFromJSONRepresentation(data);
        Issue parent = getIssue();
        if (parent != null) {
            try {
                ArrayList<Page> pages = new ArrayList<Page>();
                JSONArray indexes = data.getJSONArray("pageIndexes");
                for (int index = 0; index < indexes.length(); ++index) {
                    int pageIndex = indexes.getInt(index);
                    // For pageIndexes [4, 5] this picks the issue's pages at positions 4 and 5 in
                    // that order; an index past the end of the list throws from get.
                    Page page = parent.getPages().get(pageIndex);
                    page.setArticle(this);
                    pages.add(page);
                }
                // mPages is replaced only after every index resolves, though pages handled before
                // a failure have already been linked to this article.
                mPages = pages;
            } catch (JSONException e) {
                throw new IllegalArgumentException("Invalid pageIndexes", e);
            }
        } else {
            throw new IllegalStateException("Issue is null");
        }

    }

    @Nullable public String getAuthor() {
        return mAuthor;
    }

    /**
     * Needs pages loaded and non-empty, otherwise get(0) throws.
     */
    public Page getFirstPage() {
        return getPages().get(0);
    }

    @Nullable public String getGuid() {
        return mGuid;
    }

    @Nullable public String getID() {
        return mID;
    }

    public int getIndexOfFirstPage() {
        return getPages().get(0).getIndexInIssue();
    }

    /**
     * One-based for display: a first-page index of 0 is shown as 1.
     */
    public int getIndexOfFirstPageForDisplay() {
        return getIndexOfFirstPage() + 1;
    }

    @Nullable public Issue getIssue() {
        return mIssue;
    }

    @Nullable public String getKicker() {
        return mKicker;
    }

    @Nullable public ArrayList<Page> getPages() {
        return mPages;
    }

    @Nullable public String getShortDescription() {
        return mShortDescription;
    }

    @Nullable
    public SpreadLayoutMode getSpreadLayoutMode() {
        return mSpreadLayoutMode;
    }

    @Nullable public String getTitle() {
        return mTitle;
    }

    public boolean isShownInToc() {
        return mShowInToc;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject obj = super.jsonRepresentationInternal();
        if (mID != null) {
            obj.put("id", mID);
        }

        if (mGuid != null) {
            obj.put("guid", mGuid);
        }

        if (mTitle != null) {
            obj.put("title", mTitle);
        }

        if (mAuthor != null) {
            obj.put("author", mAuthor);
        }

        if (mKicker != null) {
            obj.put("kicker", mKicker);
        }

        if (mShortDescription != null) {
            obj.put("shortDescription", mShortDescription);
        }

        obj.put("showInTOC", mShowInToc);

        if (mSpreadLayoutMode != null) {
            obj.put("spreadLayoutMode", mSpreadLayoutMode.toInt());
        }

        JSONArray indexes = new JSONArray();
        // Requires pages to be set through awakeFromJSONRepresentation or setPages. Indexes come
        // from each page rather than its list position, so a round trip relies on getIndexInIssue
        // matching the position in the issue's page list.
        for (Page page : mPages) {
            indexes.put(page.getIndexInIssue());
        }
        obj.put("pageIndexes", indexes);

        return obj;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("pageIndexes");

        return keys;
    }

    public void setAuthor(@Nullable String author) {
        mAuthor = author;
    }

    public void setGuid(@Nullable String guid) {
        mGuid = guid;
    }

    public void setID(@Nullable String id) {
        mID = id;
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }

    public void setKicker(@Nullable String kicker) {
        mKicker = kicker;
    }

    /**
     * Also sets this article on every page, as awakeFromJSONRepresentation does.
     */
    public void setPages(ArrayList<Page> pages) {
        mPages = pages;
        for (Page page : pages) {
            page.setArticle(this);
        }
    }

    public void setShortDescription(@Nullable String shortDescription) {
        mShortDescription = shortDescription;
    }

    public void setShowInToc(boolean showInToc) {
        mShowInToc = showInToc;
    }

    public void setSpreadLayoutMode(@Nullable SpreadLayoutMode spreadLayoutMode) {
        mSpreadLayoutMode = spreadLayoutMode;
    }

    public void setTitle(@Nullable String title) {
        mTitle = title;
    }

}
