package fi.selbenix.common

import android.view.View
import android.view.ViewGroup

/**
 * Collection of simple View hierarchy helpers, which can be used to query or transform [View] hierarchy.
 */
public class UiHelpers {
    public companion object {
        /**
         * Iterate over the view hierarchy.
         *
         * @param view Starting point of the search, will be included in the iteration.
         * @param action Lambda taking a view as a parameter. Will be called on every View in the hierarchy.
         */
        public fun iterateViewHierarchy(view: View?, action: (view: View) -> Unit) {
            // A null root is a no-op, and so is a null child returned by getChildAt.
            if (view == null) return
            action(view)
            if (view is ViewGroup) {
                // The range is fixed before the loop, so if action removes children, later indexes
                // can return null, and the null check above handles that.
                for (i in 0..<view.childCount) {
                    iterateViewHierarchy(view.getChildAt(i), action)
                }
            }
        }
    }
}
