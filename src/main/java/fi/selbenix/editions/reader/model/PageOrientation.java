/*
 * Models one orientation of a page, read from and written back to JSON through BaseModel. The JSON
 * constructor needs "orientation" and "pageSize" and reads the other keys only when present. Links
 * and crosswords come from a separate content data file. getLinks and getCrosswords load that file
 * the first time either is called, through the issue's file source, which is reached through
 * mPage. Both getters are synchronized and share mContentDataRead, so each instance tries the read
 * only once. setPage must therefore be called before the first of these calls.
 */
package fi.selbenix.editions.reader.model;

import androidx.annotation.Nullable;

import com.google.gson.Gson;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel;
import fi.selbenix.editions.reader.util.StreamUtilsKt;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One orientation of a page: its size, its original size in points, its files and thumbnails.
 * Links and puzzles come from the page's content data file, which is read once, on first use.
 */
public class PageOrientation extends BaseModel {
    /**
     * Stays INVALID until the JSON constructor or setOrientation replaces it;
     * jsonRepresentationInternal writes it in every case.
     */
    private Orientation mOrientation = Orientation.INVALID;
    /**
     * Not read from JSON, only set through setPage; readContentDataIfNeeded reaches the issue's
     * file source through it.
     */
    @Nullable private Page mPage;
    @Nullable private Size mPageSize;
    @Nullable private Size mOriginalPageSize;
    @Nullable private PageFileReference mPageFileReference;
    @Nullable private ArrayList<Thumbnail> mThumbnails;

    /**
     * Guarded by the synchronized getters; true after the first attempt whether or not that
     * attempt found or parsed anything.
     */
    private boolean mContentDataRead;
    @Nullable private List<ContentDataLink> mLinks;
    @Nullable private CrosswordsPageModel mCrosswords;

    public PageOrientation() {
    }

    /**
     * getInt and getJSONObject throw JSONException when "orientation" or "pageSize" is missing or
     * of the wrong type; the other keys are optional.
     */
    public PageOrientation(JSONObject data) throws JSONParsingException, JSONException {
        super(data);
        mOrientation = Orientation.fromInt(data.getInt("orientation"));
        mPageSize = new Size(data.getJSONObject("pageSize"));
        if (data.has("originalPageSize")) {
            mOriginalPageSize = new Size(data.getJSONObject("originalPageSize"));
        }
        if (data.has("pageFileReference")) {
            mPageFileReference = new PageFileReference(data.getJSONObject("pageFileReference"));
        }
        if (data.has("thumbnails")) {
            // An absent key leaves mThumbnails null, while a present but empty array gives an
            // empty list, which jsonRepresentationInternal writes back as an empty array.
            mThumbnails = new ArrayList<>();
            for (JSONObject thumbnail : jsonObjectArray(data.getJSONArray("thumbnails"))) {
                mThumbnails.add(new Thumbnail(thumbnail));
            }
        }
    }

    public Orientation getOrientation() {
        return mOrientation;
    }

    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
    }

    @Nullable public Page getPage() {
        return mPage;
    }

    public void setPage(@Nullable Page page) {
        mPage = page;
    }

    @Nullable public Size getPageSize() {
        return mPageSize;
    }

    public void setPageSize(@Nullable Size pageSize) {
        mPageSize = pageSize;
    }

    @Nullable public Size getOriginalPageSize() {
        return mOriginalPageSize;
    }

    public void setOriginalPageSize(@Nullable Size originalPageSize) {
        mOriginalPageSize = originalPageSize;
    }

    @Nullable public PageFileReference getPageFileReference() {
        return mPageFileReference;
    }

    public void setPageFileReference(@Nullable PageFileReference pageFileReference) {
        mPageFileReference = pageFileReference;
    }

    @Nullable public ArrayList<Thumbnail> getThumbnails() {
        return mThumbnails;
    }

    public void setThumbnails(@Nullable ArrayList<Thumbnail> thumbnails) {
        mThumbnails = thumbnails;
    }

    /**
     * The page's links, or null when it has no content data or the content data holds no links.
     */
    @Nullable public synchronized List<ContentDataLink> getLinks() {
        readContentDataIfNeeded();
        return mLinks;
    }

    /**
     * The page's crosswords and sudokus, or null when the content data holds none.
     */
    @Nullable public synchronized CrosswordsPageModel getCrosswords() {
        readContentDataIfNeeded();
        return mCrosswords;
    }

    /**
     * The content data is a JSON object with optional "links" ([{"area": [l, t, r, b], "url": …}])
     * and "crosswords" entries. A missing or unreadable file leaves both null.
     */
    private void readContentDataIfNeeded() {
        if (mContentDataRead) {
            return;
        }
        // The flag is set before any check, so a missing path, file source or file, or a parse
        // failure, is never retried; a setPage made after the first getLinks or getCrosswords call
        // does not lead to a read.
        mContentDataRead = true;

        // Each link in the chain may be null (no file reference, no page, no issue, no file
        // source), and any null ends the read with both results null.
        String path = mPageFileReference != null ? mPageFileReference.getContentDataPath() : null;
        Issue issue = mPage != null ? mPage.getIssue() : null;
        IssueFileSource fileSource = issue != null ? issue.getIssueFileSource() : null;
        if (path == null || fileSource == null || !fileSource.fileExists(path)) {
            return;
        }

        try {
            InputStream stream = fileSource.fileStream(path);
            // A null stream is treated like a missing file.
            if (stream == null) {
                return;
            }
            String json;
            try {
                // The whole file is read into memory and decoded as UTF-8; the finally block
                // closes the stream even when reading throws.
                json = new String(StreamUtilsKt.richie_readAllBytes(stream), StandardCharsets.UTF_8);
            } finally {
                stream.close();
            }
            JSONObject contentData = new JSONObject(json);

            JSONArray links = contentData.optJSONArray("links");
            // Without a "links" key mLinks stays null, but an empty "links" array yields an empty
            // list.
            if (links != null) {
                List<ContentDataLink> result = new ArrayList<>();
                for (JSONObject link : jsonObjectArray(links)) {
                    // A link that fails to parse throws, so mLinks is never assigned and the
                    // crosswords are skipped, because the exception ends the whole read.
                    result.add(ContentDataLink.fromJSON(link));
                }
                mLinks = result;
            }

            if (contentData.has("crosswords")) {
                // Gson is handed the whole content data text, not only the "crosswords" entry, so
                // CrosswordsPageModel maps the top-level object.
                CrosswordsPageModel crosswords = new Gson().fromJson(json, CrosswordsPageModel.class);
                // A model whose crossword list is null or empty is dropped, leaving mCrosswords
                // null.
                if (crosswords != null && crosswords.getCrosswords() != null && !crosswords.getCrosswords().isEmpty()) {
                    mCrosswords = crosswords;
                }
            }
        } catch (Exception e) {
            Log.error("Reading content data '" + path + "' failed", e);
        }
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject obj = super.jsonRepresentationInternal();
        obj.put("orientation", mOrientation.toInt());
        // Null fields are left out of the output, so the JSON constructor's optional keys read
        // them back as null.
        if (mPageSize != null) {
            obj.put("pageSize", mPageSize.jsonRepresentation());
        }
        if (mOriginalPageSize != null) {
            obj.put("originalPageSize", mOriginalPageSize.jsonRepresentation());
        }
        if (mPageFileReference != null) {
            obj.put("pageFileReference", mPageFileReference.jsonRepresentation());
        }
        if (mThumbnails != null) {
            JSONArray thumbnails = new JSONArray();
            for (Thumbnail thumbnail : mThumbnails) {
                thumbnails.put(thumbnail.jsonRepresentation());
            }
            obj.put("thumbnails", thumbnails);
        }
        return obj;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        // These are the two keys the JSON constructor reads without a has() check.
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("orientation");
        keys.add("pageSize");
        return keys;
    }

    @Override
    public String toString() {
        return "PageOrientation{orientation=" + mOrientation + ", pageSize=" + mPageSize + ", fileReference=" + mPageFileReference + "}";
    }
}
