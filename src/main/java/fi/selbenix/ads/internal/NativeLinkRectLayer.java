/*
 * A link area given as fractions of an image's displayed rect, used to test whether a touch point
 * falls inside it.
 */
package fi.selbenix.ads.internal;

import android.graphics.Point;
import android.graphics.Rect;

import fi.selbenix.ads.DoubleRect;
import fi.selbenix.ads.NativeLinkLayer;

class NativeLinkRectLayer implements NativeLinkLayer {
    /**
     * x, y, width and height are fractions of the image rect, not pixels.
     */
    private final DoubleRect mRect;
    private final String mUrl;

    public NativeLinkRectLayer(String url, DoubleRect rect) {
        this.mUrl = url;
        this.mRect = rect;
    }

    public String getURL() {
        return this.mUrl;
    }

    public boolean pointIntersects(Point point, Rect imageRect) {
        if (imageRect == null) {
            // Without an image rect every point counts as a hit.
            return true;
        }
        // For imageRect (0,125,1000,375) and fractions x 0.5, y 0.2, w 0.25, h 0.4 this gives
        // (500,175,750,275); Rect.contains includes left and top but excludes right and bottom.
        int left = (int) (imageRect.left + (imageRect.width() * this.mRect.getX()));
        int top = (int) (imageRect.top + (imageRect.height() * this.mRect.getY()));
        int right = (int) (left + (imageRect.width() * this.mRect.getWidth()));
        Rect r = new Rect(left, top, right, (int) (top + (imageRect.height() * this.mRect.getHeight())));
        return r.contains(point.x, point.y);
    }
}
