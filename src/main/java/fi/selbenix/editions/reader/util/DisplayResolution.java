/*
 * Works out the usable screen size in each orientation from the display's current size range. It
 * subtracts a navigation bar allowance, scaled by display density, from the portrait height and
 * from the landscape width.
 */
package fi.selbenix.editions.reader.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

public class DisplayResolution {
    public final int portraitScreenWidth;
    public final int portraitScreenHeight;

    public final int landscapeScreenWidth;
    public final int landscapeScreenHeight;

    private static final int NAVIGATION_BAR_THICKNESS = 60;

    public DisplayResolution(Display display, Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // The 60 dp thickness is turned into pixels: at density 2.0 this is 120 px.
        int navigationBarHeight = (int) (NAVIGATION_BAR_THICKNESS * metrics.density);

        Point portraitSizePoint = new Point();
        Point landscapeSizePoint = new Point();
        // The first point receives the smallest width and height the display can report and the
        // second the largest. Portrait therefore takes the small width and the large height, and
        // landscape the large width and the small height.
        display.getCurrentSizeRange(portraitSizePoint, landscapeSizePoint);

        int tmpLandscapeScreenWidth = landscapeSizePoint.x;
        int tmpLandscapeScreenHeight = portraitSizePoint.y;
        int tmpPortraitScreenWidth = portraitSizePoint.x;
        int tmpPortraitScreenHeight = landscapeSizePoint.y;

        portraitScreenWidth = tmpPortraitScreenWidth;
        portraitScreenHeight = tmpPortraitScreenHeight - navigationBarHeight;

        landscapeScreenWidth = tmpLandscapeScreenWidth - navigationBarHeight;
        landscapeScreenHeight = tmpLandscapeScreenHeight;
    }

    @Override
    public String toString() {
        return "DisplayResolution{" +
                "portraitScreenWidth=" + portraitScreenWidth +
                ", portraitScreenHeight=" + portraitScreenHeight +
                ", landscapeScreenWidth=" + landscapeScreenWidth +
                ", landscapeScreenHeight=" + landscapeScreenHeight +
                '}';
    }
}
