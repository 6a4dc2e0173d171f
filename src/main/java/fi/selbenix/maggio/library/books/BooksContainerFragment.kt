package fi.selbenix.maggio.library.books

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import fi.selbenix.maggio.library.standalone.R

/**
 * The BOOKS tab: the book library's screen of the tab group's books tabs (identifiers of the app
 * config, e.g. "front_page"), once the book library is set up.
 */
class BooksContainerFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.m_books_container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) return
        val controller = BooksGateway.bookLibraryController() ?: return
        val tabs = requireArguments().getStringArrayList(ARG_TABS).orEmpty()
            .mapNotNull { BooksConfigKt.tabFromIdentifier(it) }
        childFragmentManager.beginTransaction()
            .replace(view.id, controller.libraryFragment(tabs))
            .commit()
    }

    companion object {
        private const val ARG_TABS = "books_tabs"

        fun create(tabs: List<String>): BooksContainerFragment = BooksContainerFragment().apply {
            arguments = Bundle().apply { putStringArrayList(ARG_TABS, ArrayList(tabs)) }
        }
    }
}
