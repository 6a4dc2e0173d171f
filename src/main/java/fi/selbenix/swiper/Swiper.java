package fi.selbenix.swiper;

import android.content.Context;
import android.view.View;

/**
 * A horizontally swiped set of pages. Pages come from a {@link DataSource}, and page changes are
 * reported to a {@link Delegate}. Indexes count pages from 0.
 */
public interface Swiper {
    int getPageCount();

    /**
     * Returns -1 when there are no pages.
     */
    int getCurrentPageIndex();

    /**
     * Tells the swiper that the data source gained a page at index.
     */
    void insertPage(int index);

    /**
     * Tells the swiper that the data source lost the page at index.
     */
    void removePage(int index);

    /**
     * Drops every page and asks the data source for them again.
     */
    void reloadData();

    void setCurrentPageIndex(int index, boolean animate);

    interface DataSource {
        /**
         * Returns the view shown as the page at index.
         */
        View getContentForPage(int index, Context context);

        int getPageCount();

        /**
         * Called after the view of the page at index was taken off screen and released.
         */
        void onDidRemovePage(View view, int index);

        void setListener(Listener listener);

        interface Listener {
            /**
             * The data source calls this when its pages changed.
             */
            void onDataChanged();
        }
    }

    interface Delegate {
        void onPageDidAppear(int index);

        void onPageDidDisappear(int index);

        /**
         * positionOffset runs from 0 to 1 while the pages move from fromIndex toward toIndex.
         */
        void onPan(float positionOffset, int fromIndex, int toIndex);
    }
}
