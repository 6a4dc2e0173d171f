/*
 * Keeps rendered page bitmaps in memory under a byte budget of one fifth of the heap limit. Two
 * insertion-ordered maps hold the entries: thumbnails keyed by page UUID, and full images keyed by
 * EditionsReaderImageKey, where an entry may hold either a plain or a tiled bitmap. Every public
 * method locks on the cache instance. Each read refreshes the entry's last-used time. Each write
 * stores a fresh entry and then evicts the least recently used entries across both maps until the
 * total fits.
 */
package fi.selbenix.editions.reader.editions.rendering;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class EditionsReaderImageCache {
    public static final int $stable = 8;
    /**
     * One map serves both plain and tiled images, so storing either kind under an existing key
     * replaces the other kind.
     */
    private final Map<EditionsReaderImageKey, EditionsReaderImageCacheEntry> images = new LinkedHashMap();
    private final long maxSize;
    private final Map<UUID, EditionsReaderImageCacheEntry> thumbnails = new LinkedHashMap();

    public EditionsReaderImageCache() {
        // With a 512 MiB heap limit the budget is about 102 MiB; purge treats a budget of zero as
        // no limit at all.
        this.maxSize = Runtime.getRuntime().maxMemory() / 5;
    }

    // Memory held by all cached thumbnails and images, in bytes.
    private final long getTotalSize() {
        // Summed as a long so that many int byte counts cannot overflow; it is recomputed from
        // scratch on every call, so each eviction step rescans both maps.
        long total = 0;
        for (EditionsReaderImageCacheEntry entry : this.thumbnails.values()) {
            total += (long) EditionsReaderImageCacheKt.imageMemory(entry.getImage());
        }
        for (EditionsReaderImageCacheEntry entry : this.images.values()) {
            total += (long) EditionsReaderImageCacheKt.imageMemory(entry.getImage());
        }
        return total;
    }

    // Evicts the least recently used entry until the cache fits within maxSize.
    private final void purge() {
        Object obj;
        if (this.maxSize != 0) {
            // Loops until the total fits or both maps are empty, so an entry that alone exceeds
            // the budget is removed too, even one that was just added.
            while (getTotalSize() > this.maxSize) {
                Iterator<Map.Entry<UUID, EditionsReaderImageCacheEntry>> it = this.thumbnails.entrySet().iterator();
                if (!it.hasNext()) {
                    obj = null;
                } else {
                    obj = it.next();
                    if (it.hasNext()) {
                        Date used = ((EditionsReaderImageCacheEntry) ((Map.Entry) obj).getValue()).getUsed();
                        do {
                            Object next = it.next();
                            Date used2 = ((EditionsReaderImageCacheEntry) ((Map.Entry) next).getValue()).getUsed();
                            // The comparison is strict, so on equal timestamps the entry met first
                            // in insertion order stays the candidate.
                            if (used.compareTo(used2) > 0) {
                                obj = next;
                                used = used2;
                            }
                        } while (it.hasNext());
                    }
                }
                Map.Entry<UUID, EditionsReaderImageCacheEntry> entry = (Map.Entry<UUID, EditionsReaderImageCacheEntry>) obj;
                Iterator<Map.Entry<EditionsReaderImageKey, EditionsReaderImageCacheEntry>> it2 = this.images.entrySet().iterator();
                Object obj2 = null;
                if (it2.hasNext()) {
                    obj2 = it2.next();
                    if (it2.hasNext()) {
                        Date used3 = ((EditionsReaderImageCacheEntry) ((Map.Entry) obj2).getValue()).getUsed();
                        do {
                            Object next2 = it2.next();
                            Date used4 = ((EditionsReaderImageCacheEntry) ((Map.Entry) next2).getValue()).getUsed();
                            if (used3.compareTo(used4) > 0) {
                                used3 = used4;
                                obj2 = next2;
                            }
                        } while (it2.hasNext());
                    }
                }
                Map.Entry<EditionsReaderImageKey, EditionsReaderImageCacheEntry> entry2 = (Map.Entry<EditionsReaderImageKey, EditionsReaderImageCacheEntry>) obj2;
                // When only one map has entries, its oldest entry is removed; when neither has
                // any, nothing more can be freed and the method returns.
                if (entry == null || entry2 == null) {
                    if (entry != null) {
                        this.thumbnails.remove(entry.getKey());
                    } else if (entry2 == null) {
                        return;
                    } else {
                        this.images.remove(entry2.getKey());
                    }
                } else if (((EditionsReaderImageCacheEntry) entry.getValue()).getUsed().before(((EditionsReaderImageCacheEntry) entry2.getValue()).getUsed())) {
                    this.thumbnails.remove(entry.getKey());
                } else {
                    this.images.remove(entry2.getKey());
                }
            }
        }
    }

    public final void clear() {
        synchronized (this) {
            this.thumbnails.clear();
            this.images.clear();

        }
    }

    public final Bitmap getImage(EditionsReaderImageKey key) {
        synchronized (this) {
            // Touches the entry before checking its kind, so a tiled entry under this key still
            // gets a fresh used time even though null is returned.
            EditionsReaderImageCacheEntry nullable = this.images.get(key);
            if (nullable != null) {
                nullable.update();
            }
            PageBitmap pageBitmap = nullable != null ? nullable.getImage() : null;
            if (!(pageBitmap instanceof PageBitmap.Image)) {
                return null;
            }
            return ((PageBitmap.Image) pageBitmap).getBitmap();
        }
    }

    public final Bitmap getThumbnail(UUID key) {
        synchronized (this) {
            EditionsReaderImageCacheEntry nullable = this.thumbnails.get(key);
            if (nullable != null) {
                nullable.update();
            }
            PageBitmap pageBitmap = nullable != null ? nullable.getImage() : null;
            if (!(pageBitmap instanceof PageBitmap.Image)) {
                return null;
            }
            return ((PageBitmap.Image) pageBitmap).getBitmap();
        }
    }

    public final PageBitmap.TiledImage getTiledImage(EditionsReaderImageKey key) {
        synchronized (this) {
            EditionsReaderImageCacheEntry nullable = this.images.get(key);
            if (nullable != null) {
                nullable.update();
            }
            PageBitmap pageBitmap = nullable != null ? nullable.getImage() : null;
            if (!(pageBitmap instanceof PageBitmap.TiledImage)) {
                return null;
            }
            return (PageBitmap.TiledImage) pageBitmap;
        }
    }

    public final void setImage(EditionsReaderImageKey key, Bitmap image) {
        synchronized (this) {
            // put replaces any entry under the same key with one stamped now; purge runs inside
            // the same lock, so no other synchronized call sees the maps between the insert and
            // the eviction.
            this.images.put(key, new EditionsReaderImageCacheEntry(new PageBitmap.Image(image)));
            purge();
        }
    }

    public final void setThumbnail(UUID key, Bitmap image) {
        synchronized (this) {
            // Thumbnails count against the same budget as full images and compete with them for
            // eviction.
            this.thumbnails.put(key, new EditionsReaderImageCacheEntry(new PageBitmap.Image(image)));
            purge();
        }
    }

    public final void setTiledImage(EditionsReaderImageKey key, PageBitmap.TiledImage image) {
        synchronized (this) {
            this.images.put(key, new EditionsReaderImageCacheEntry(image));
            purge();
        }
    }
}
