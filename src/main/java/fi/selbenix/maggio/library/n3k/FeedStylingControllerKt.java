/*
 * Collects the image display items from a list of positioned articles in depth-first order,
 * descending into Styling and HStack children.
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.NoWhenBranchMatchedException;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

public final class FeedStylingControllerKt {
    private static final List<DisplayItem.Image> findDisplayItemImages(List<? extends DisplayItem> list) {
        List findImages;
        ArrayList arrayList = new ArrayList();
        for (DisplayItem displayItem : list) {
            if (displayItem instanceof DisplayItem.Image) {
                // An image is taken as a single result; it is not searched further.
                findImages = CollectionsKt.listOf(displayItem);
            } else if (displayItem instanceof DisplayItem.Styling) {
                // Recursion depth grows only with how deeply containers are nested.
                findImages = findDisplayItemImages(((DisplayItem.Styling) displayItem).getChildren());
            } else if (displayItem instanceof DisplayItem.HStack) {
                findImages = findDisplayItemImages(((DisplayItem.HStack) displayItem).getChildren());
            } else if ((displayItem instanceof DisplayItem.Text) || (displayItem instanceof DisplayItem.Rectangle) || (displayItem instanceof DisplayItem.Spacer) || (displayItem instanceof DisplayItem.Video)) {
                findImages = EmptyList.INSTANCE;
            } else {
                // Any other DisplayItem subtype throws, so a new subtype needs its own branch
                // here.
                throw new NoWhenBranchMatchedException();
            }
            arrayList.addAll(findImages);
        }
        return arrayList;
    }

    static final List<DisplayItem.Image> findImages(List<PositionedArticle> list) {
        Iterable<PositionedArticle> iterable = list;
        // Presizes the list to the input size, or to 10 when the input is not a Collection.
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        for (PositionedArticle positionedItem : iterable) {
            // First maps each article to its top-level display item, then searches those items for
            // images.
            arrayList.add(positionedItem.getPositionedItem().getDisplayItem());
        }
        return findDisplayItemImages((List) arrayList);
    }
}
