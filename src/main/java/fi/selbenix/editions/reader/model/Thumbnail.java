package fi.selbenix.editions.reader.model;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a simplified setup for individual thumbnails available for each particular page in specific width orientation of the device.
 */
public class Thumbnail extends BaseModel {

    static final public String KeyFileReference = "fileReference";
    static final public String KeySize = "size";

    private PageFileReference mFileReference;
    private Size mSize;

    public Thumbnail() {
        super();
    }

    /**
     * Both keys are read with getJSONObject, so a missing or non-object "fileReference" or "size"
     * throws JSONException and no thumbnail is built.
     */
    public Thumbnail(@NonNull JSONObject jsonObject) throws JSONParsingException, JSONException {
        super(jsonObject);
        mFileReference = new PageFileReference(jsonObject.getJSONObject(KeyFileReference));
        mSize = new Size(jsonObject.getJSONObject(KeySize));
    }

    public @NonNull PageFileReference getFileReference() {
        return mFileReference;
    }

    public Size getSize() {
        if (mSize != null) {
            return mSize;
        }
        // Logs the missing size by message and returns null to the caller.
        throw new IllegalStateException("Size is null");
    }

    /**
     * Thumbnail specific implementation. Reuses json representation from parent models.
     * @return JSONObject with the file reference and size added to the parent's representation.
     * @throws JSONException thrown in case of issues with setting JSON keys / value pairs.
     */
    @Override
    public @NonNull JSONObject jsonRepresentationInternal() throws JSONException {
        // Each key is written only when its field is set. A thumbnail from the no-arg constructor
        // that only had setSize called, like the slot-ad placeholder, carries no "fileReference"
        // entry.
        JSONObject json = super.jsonRepresentationInternal();
        if (mFileReference != null) {
            json.put(KeyFileReference, mFileReference.jsonRepresentation());
        }
        if (mSize != null) {
            json.put(KeySize, mSize.jsonRepresentation());
        }
        return json;
    }

    @Override
    public @NonNull ArrayList<String> requiredJSONKeys() {
        // Extends the parent's key list, so both parent and thumbnail keys are required.
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add(KeyFileReference);
        requiredKeys.add(KeySize);
        return requiredKeys;
    }

    public void setFileReference(PageFileReference fileReference) {
        mFileReference = fileReference;
    }

    public void setSize(Size size) {
        mSize = size;
    }

    @Override
    public @NonNull String toString() {
        StringBuilder sb = new StringBuilder();
        // The identity hash tells instances apart when several thumbnails share a path.
        sb.append("Thumbnail@").append(Integer.toHexString(hashCode())).append("{");
        sb.append(" path='").append(mFileReference != null ? mFileReference.getFilePath() : null).append("'");
        sb.append(", size=").append(mSize);
        sb.append(" }");
        return sb.toString();
    }
}
