/*
 * Stores the activity dimensions as the portrait size and the screen dimensions as the landscape
 * size, and returns both unchanged. Private helpers estimate image buffer memory at two bytes per
 * pixel and pick the largest zoom render scale that fits a memory budget.
 */
package fi.selbenix.editions.reader.model.view;

import androidx.annotation.NonNull;

import fi.selbenix.editions.reader.model.Size;

/**
 * Calculates dimensions for maximum image sizes for single page/spread matching screen orientation.
 */
public class DisplayEnvironment {

    private final Size mScreenPortraitSize;
    private final Size mScreenLandscapeSize;

    public DisplayEnvironment(int activityWidth, int activityHeight, int screenWidth, int screenHeight) {
        mScreenPortraitSize = new Size(activityWidth, activityHeight);
        mScreenLandscapeSize = new Size(screenWidth, screenHeight);
    }

    /**
     * Both sides are scaled before multiplying, so 1000x800 at scale 2 gives 2000*1600*2 =
     * 6,400,000 bytes.
     */
    private static int calculateImageByteSize(Size size, float scaling) {
        // Two bytes per pixel.
        int byteSizePerPixel = 2;

        return (int) (size.height * scaling * (size.width * scaling) * byteSizePerPixel);
    }

    /**
     * Each factor from 2 to 8 costs two scaled buffers plus four unscaled ones, measured against
     * two thirds of maxMemory. The factor just before the first one over budget is returned, or 8
     * if none is over. For 1000x1000 and 48,000,000 bytes the budget is 32,000,000: factor 2 costs
     * 24,000,000 and factor 3 costs 44,000,000, so 2 is returned.
     */
    private static float calculateMaxZoomedRenderScaleFactor(Size size, long maxMemory) {
        /*
         * Zoomed rendering may only use a certain percentage of the total memory limit.
         */
        final float maxMemoryPercentage = 0.6666667f;
        long maxUsage = (long) (maxMemory * maxMemoryPercentage);

        for (int testScaleFactor = 2; testScaleFactor <= 8; testScaleFactor++) {
            int totalUnscaledImageBufferUsage = calculateImageByteSize(size, 1);
            int totalScaledImageBufferUsage = calculateImageByteSize(size, testScaleFactor * 1.0f);
            int totalUsage = totalScaledImageBufferUsage * 2 + totalUnscaledImageBufferUsage * 4;
            if (totalUsage > maxUsage) {
                return testScaleFactor - 1;
            }
        }

        return 8.0f;
    }

    public @NonNull Size getScreenLandscapeSize() {
        return mScreenLandscapeSize;
    }

    public @NonNull Size getScreenPortraitSize() {
        return mScreenPortraitSize;
    }

}
