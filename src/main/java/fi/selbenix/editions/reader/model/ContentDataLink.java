package fi.selbenix.editions.reader.model;

import android.graphics.RectF;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A link on a page, read from the page's content data: the tappable area in page coordinates
 * and the URL it opens. In JSON the area is [left, top, right, bottom].
 */
public class ContentDataLink {
    private final RectF mArea;
    private final URL mUrl;

    public ContentDataLink(RectF area, URL url) {
        mArea = area;
        mUrl = url;
    }

    /**
     * Throws when the area has fewer than four values or the URL is malformed.
     */
    public static ContentDataLink fromJSON(JSONObject data) throws JSONException, MalformedURLException {
        JSONArray area = data.getJSONArray("area");
        RectF rect = new RectF((float) area.getDouble(0), (float) area.getDouble(1), (float) area.getDouble(2), (float) area.getDouble(3));
        return new ContentDataLink(rect, new URL(data.getString("url")));
    }

    public RectF getArea() {
        return mArea;
    }

    public URL getUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        return "ContentDataLink{area=" + mArea + ", url=" + mUrl + "}";
    }
}
