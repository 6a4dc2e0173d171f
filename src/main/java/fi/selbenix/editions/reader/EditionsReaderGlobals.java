package fi.selbenix.editions.reader;

import android.graphics.Canvas;

public interface EditionsReaderGlobals {

    boolean DEBUG = false;
    int TILE_SIZE_DIVIDER = 8;

    /* Maximum bitmap size of the canvas, read once from the first canvas passed in */
    class CANVAS {

        public static int MAX_BITMAP_WIDTH = 0;
        public static int MAX_BITMAP_HEIGHT = 0;

        /**
         * Only the first call takes effect. A width of zero means not yet read, so isInitialized
         * stays false until init runs.
         */
        public static void init(final Canvas canvas) {
            if (MAX_BITMAP_WIDTH == 0) {
                MAX_BITMAP_WIDTH = canvas.getMaximumBitmapWidth();
                MAX_BITMAP_HEIGHT = canvas.getMaximumBitmapHeight();
            }
        }

        public static boolean isInitialized() {
            return (MAX_BITMAP_WIDTH != 0);
        }
    }
}
