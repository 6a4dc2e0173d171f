/*
 * Pairs a cached page bitmap with the time it was last stored or read, which the cache compares to
 * pick what to evict; update resets that time to now, to the millisecond.
 */
package fi.selbenix.editions.reader.editions.rendering;

import java.util.Date;

public final class EditionsReaderImageCacheEntry {
    public static final int $stable = 8;
    private final PageBitmap image;
    private Date used;

    public EditionsReaderImageCacheEntry(PageBitmap image) {
        this.image = image;
        this.used = new Date();
    }

    public final PageBitmap getImage() {
        return this.image;
    }

    public final Date getUsed() {
        return this.used;
    }

    public final void setUsed(Date date) {
        this.used = date;
    }

    public final void update() {
        this.used = new Date();
    }
}
