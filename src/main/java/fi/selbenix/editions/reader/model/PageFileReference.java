/*
 * Holds the type and relative paths of one page orientation's files and converts them to and from
 * JSON. The type is an enum constant, written by name and restored with valueOf. The paths are
 * optional strings: an absent key and a JSON null both read as null, and null paths are left out
 * on write. typeFromFileExtension maps a file extension to one of the types.
 */
package fi.selbenix.editions.reader.model;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paths of one page orientation's files inside the issue: the preview file, the content data
 * (links and puzzles), and the MDF page with its bitmap and text stores. Paths are relative to the
 * issue's contents.
 */
public class PageFileReference extends BaseModel {

    /**
     * Constants are stored in JSON by name, so renaming one makes stored files that use the old
     * name fail in valueOf.
     */
    public enum PageFileReferenceType {
        UNKNOWN,
        MDF,
        PDF,
        JPEG,
        PNG,
        WEBP,
        AVIF
    }

    @Nullable private String mFilePath;
    @Nullable private String mContentDataPath;
    @Nullable private String mMdfPath;
    @Nullable private String mBitmapStorePath;
    @Nullable private String mTextStorePath;
    /**
     * Starts as UNKNOWN, so a reference built with the no-argument constructor writes UNKNOWN and
     * reads it back.
     */
    private PageFileReferenceType mType = PageFileReferenceType.UNKNOWN;

    public PageFileReference() {
    }

    public PageFileReference(JSONObject data) throws JSONParsingException, JSONException {
        super(data);
        // Throws JSONException when type is missing, and valueOf throws IllegalArgumentException
        // for a name not in the enum, such as lower-case mdf.
        mType = PageFileReferenceType.valueOf(data.getString("type"));
        mFilePath = optString(data, "filePath");
        mContentDataPath = optString(data, "contentDataPath");
        mMdfPath = optString(data, "mdfPath");
        mBitmapStorePath = optString(data, "bitmapStorePath");
        mTextStorePath = optString(data, "textStorePath");
    }

    /**
     * An absent key and an explicit JSON null both give null, which matches putOpt leaving nulls
     * out on write.
     */
    private static String optString(JSONObject data, String key) throws JSONException {
        return data.has(key) && !data.isNull(key) ? data.getString(key) : null;
    }

    /**
     * The type from a file's extension, without regard to case; an unknown or null extension
     * gives UNKNOWN.
     */
    public static PageFileReferenceType typeFromFileExtension(@Nullable String extension) {
        if (extension == null) {
            return PageFileReferenceType.UNKNOWN;
        }
        // Locale.US keeps lower-casing independent of the device locale; for example JPG becomes
        // jpg and maps to JPEG. The extension is expected without its dot: .jpg matches no case
        // and gives UNKNOWN.
        switch (extension.toLowerCase(Locale.US)) {
            case "mdf":
                return PageFileReferenceType.MDF;
            case "pdf":
                return PageFileReferenceType.PDF;
            case "jpg":
            case "jpeg":
                return PageFileReferenceType.JPEG;
            case "png":
                return PageFileReferenceType.PNG;
            case "webp":
                return PageFileReferenceType.WEBP;
            case "avif":
                return PageFileReferenceType.AVIF;
            default:
                return PageFileReferenceType.UNKNOWN;
        }
    }

    @Nullable public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(@Nullable String filePath) {
        mFilePath = filePath;
    }

    @Nullable public String getContentDataPath() {
        return mContentDataPath;
    }

    public void setContentDataPath(@Nullable String contentDataPath) {
        mContentDataPath = contentDataPath;
    }

    @Nullable public String getMdfPath() {
        return mMdfPath;
    }

    public void setMdfPath(@Nullable String mdfPath) {
        mMdfPath = mdfPath;
    }

    @Nullable public String getBitmapStorePath() {
        return mBitmapStorePath;
    }

    public void setBitmapStorePath(@Nullable String bitmapStorePath) {
        mBitmapStorePath = bitmapStorePath;
    }

    @Nullable public String getTextStorePath() {
        return mTextStorePath;
    }

    public void setTextStorePath(@Nullable String textStorePath) {
        mTextStorePath = textStorePath;
    }

    public PageFileReferenceType getType() {
        return mType;
    }

    public void setType(PageFileReferenceType type) {
        mType = type;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject obj = super.jsonRepresentationInternal();
        // Always written, by constant name, because it is the one required key.
        obj.put("type", mType.name());
        obj.putOpt("filePath", mFilePath);
        obj.putOpt("contentDataPath", mContentDataPath);
        obj.putOpt("mdfPath", mMdfPath);
        obj.putOpt("bitmapStorePath", mBitmapStorePath);
        obj.putOpt("textStorePath", mTextStorePath);
        return obj;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("type");
        return keys;
    }

    @Override
    public String toString() {
        return "PageFileReference{type=" + mType + ", filePath='" + mFilePath + "', mdfPath='" + mMdfPath + "'}";
    }
}
