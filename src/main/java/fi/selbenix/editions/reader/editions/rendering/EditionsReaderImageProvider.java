/*
 * Serves page bitmaps by checking the shared cache first, rendering only on a miss, and storing
 * the result before returning it. Thumbnails are cached per page id, while full and tiled images
 * are cached per page id and pixel size, so one page at two sizes holds two entries. The display
 * density scale given at construction is passed to every full or tiled render.
 */
package fi.selbenix.editions.reader.editions.rendering;

import android.graphics.Bitmap;

import fi.selbenix.common.IntSize;
import fi.selbenix.editions.reader.editions.Page;
import fi.selbenix.editions.reader.rendering.TiledBitmap;

public final class EditionsReaderImageProvider {
    public static final int $stable = 8;
    private final EditionsReaderImageCache cache = new EditionsReaderImageCache();

    public final float getDisplayDpiScale() {
        return displayDpiScale;
    }

    private final float displayDpiScale;
    private final EditionsReaderImageRenderer renderer = new EditionsReaderImageRenderer();

    public EditionsReaderImageProvider(float displayDpiScale) {
        this.displayDpiScale = displayDpiScale;
    }

    public final EditionsReaderImageCache getCache() {
        return this.cache;
    }

    public final EditionsReaderImageRenderer getRenderer() {
        return this.renderer;
    }


    /**
     * Drops every cached thumbnail and image, so later requests render again.
     */
    public final void purgeCache() {
        getCache().clear();
    }

    public final Bitmap requestThumbnail(Page page) {
        Bitmap obj = getCache().getThumbnail(page.getId());
        if (obj == null) {
            Bitmap thumbnail = getRenderer().renderThumbnail(page.getPaths());
            // A failed render is returned as null without being cached, so the next request for
            // this page tries rendering again.
            if (thumbnail == null) {
                return null;
            }
            Bitmap bitmap = thumbnail;
            getCache().setThumbnail(page.getId(), bitmap);
            return thumbnail;
        }
        return obj;
    }

    public final Bitmap requestImage(Page page, IntSize size) {
        // A tiled image stored under the same key makes this lookup return null, so the plain
        // render then replaces it in the cache.
        Bitmap obj = getCache().getImage(new EditionsReaderImageKey(page.getId(), size));
        if (obj == null) {
            Bitmap image = getRenderer().renderImage(page.getPaths(), size, this.displayDpiScale);
            if (image == null) {
                return null;
            }
            Bitmap bitmap = image;
            getCache().setImage(new EditionsReaderImageKey(page.getId(), size), bitmap);
            return image;
        }
        return obj;
    }

    public final PageBitmap.TiledImage requestTiledImage(Page page, IntSize size) {
        PageBitmap.TiledImage obj = getCache().getTiledImage(new EditionsReaderImageKey(page.getId(), size));
        if (obj == null) {
            TiledBitmap renderTiledImage = getRenderer().renderTiledImage(page.getPaths(), size, this.displayDpiScale);
            if (renderTiledImage == null) {
                return null;
            }
            PageBitmap.TiledImage tiledImage = new PageBitmap.TiledImage(renderTiledImage);
            getCache().setTiledImage(new EditionsReaderImageKey(page.getId(), size), tiledImage);
            return tiledImage;
        }
        return obj;
    }
}
