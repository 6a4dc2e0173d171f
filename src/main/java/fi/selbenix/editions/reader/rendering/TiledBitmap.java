package fi.selbenix.editions.reader.rendering;

import android.graphics.Bitmap;

/**
 * A page rendered as divider × divider tiles, stored row by row (index = row * divider + column),
 * together with the full width and height the tiles cover.
 */
public final class TiledBitmap {
    private final Bitmap[] bitmaps;
    private final int width;
    private final int height;
    private final int divider;

    public TiledBitmap(Bitmap[] bitmaps, int width, int height, int divider) {
        this.bitmaps = bitmaps;
        this.width = width;
        this.height = height;
        this.divider = divider;
    }

    public Bitmap[] getBitmaps() {
        return bitmaps;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDivider() {
        return divider;
    }

    /**
     * Bytes held by all tiles together.
     */
    public int sizeOf() {
        int size = 0;
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null) {
                size += bitmap.getByteCount();
            }
        }
        return size;
    }
}
