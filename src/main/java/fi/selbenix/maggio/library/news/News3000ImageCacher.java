/*
 * Turns image display items into URLs through the URL maker and passes them in one batch to the
 * injected precacheImages callback.
 */
package fi.selbenix.maggio.library.news;

import fi.selbenix.maggio.library.n3k.DisplayItem;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class News3000ImageCacher {
    /**
     * Receives the whole URL list in a single call per cacheImages run.
     */
    private final Function1<? super List<URL>, Unit> precacheImages;
    private final News3000ImageURLMaker urlMaker;

    public News3000ImageCacher(News3000ImageURLMaker urlMaker, Function1<? super List<URL>, Unit> precacheImages) {
        this.urlMaker = urlMaker;
        this.precacheImages = precacheImages;
    }

    private final URL urlFor(DisplayItem.Image image) {
        return this.urlMaker.urlForImage(image);
    }

    /**
     * Images whose URL comes back null are dropped. The callback still runs when nothing remains,
     * so an empty input sends an empty list.
     */
    public final void cacheImages(List<DisplayItem.Image> images) {
        ArrayList<URL> urls = new ArrayList<>();
        Iterator<DisplayItem.Image> iterator = images.iterator();
        while (iterator.hasNext()) {
            URL url = urlFor(iterator.next());
            if (url != null) {
                urls.add(url);
            }
        }
        this.precacheImages.invoke(urls);
    }
}
