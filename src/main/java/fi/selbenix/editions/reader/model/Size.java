/*
 * Holds an immutable width and height as floats. JSON stores them as doubles, which are narrowed
 * on reading and widened on writing. Equality compares both floats exactly, and the hash is built
 * from their bit patterns.
 */
package fi.selbenix.editions.reader.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A width and height in points or pixels, stored as floats.
 */
public class Size extends BaseModel {
    public final float width;
    public final float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Ints above 2^24 round to the nearest float, e.g. 16777217 becomes 16777216.
     */
    public Size(int width, int height) {
        this((float) width, (float) height);
    }

    public Size(JSONObject data) throws JSONParsingException, JSONException {
        super(data);
        // Narrowing to float rounds: a JSON 0.1 becomes 0.1f, which is written back at 242 as
        // 0.10000000149011612.
        width = (float) data.getDouble("width");
        height = (float) data.getDouble("height");
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject obj = super.jsonRepresentationInternal();
        obj.put("width", (double) width);
        obj.put("height", (double) height);
        return obj;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("width");
        keys.add("height");
        return keys;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Size)) {
            return false;
        }
        Size size = (Size) other;
        // Uses float ==, so NaN never equals another Size's NaN, and any tiny rounding difference
        // makes two sizes unequal.
        return size.width == width && size.height == height;
    }

    @Override
    public int hashCode() {
        // Example: Size(2, 3) gives 31 * 0x40000000 + 0x40400000, which wraps in int arithmetic to
        // 4194304.
        return 31 * Float.floatToIntBits(width) + Float.floatToIntBits(height);
    }

    @Override
    public String toString() {
        return "Size{" + width + "x" + height + "}";
    }
}
