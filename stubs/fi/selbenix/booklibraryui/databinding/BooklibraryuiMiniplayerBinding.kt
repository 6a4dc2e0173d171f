// Stand-in for the book library UI module (fi.selbenix.booklibraryui), which no registry serves:
// the miniplayer's view binding, its views built in code.
package fi.selbenix.booklibraryui.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

class BooklibraryuiMiniplayerBinding private constructor(
    val root: FrameLayout,
    val title: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): BooklibraryuiMiniplayerBinding {
            val context = inflater.context
            val title = TextView(context)
            val root = FrameLayout(context).apply { addView(title) }
            if (attachToParent) parent?.addView(root)
            return BooklibraryuiMiniplayerBinding(root, title)
        }
    }
}
