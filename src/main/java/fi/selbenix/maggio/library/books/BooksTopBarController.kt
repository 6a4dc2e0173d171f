package fi.selbenix.maggio.library.books

import android.app.Activity
import androidx.core.graphics.Insets
import fi.selbenix.booklibraryui.TopBarController
import fi.selbenix.maggio.library.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The library activity's top bar as the book library screens use it: the screen title goes to the
 * activity, and the back button is shown only where the app config lets the library navigate back.
 * The system bar insets are kept for the library's layouts.
 */
class BooksTopBarController(
    private val activity: Activity,
    private val userProfile: UserProfile,
    insets: StateFlow<*>,
    coroutineScope: CoroutineScope,
) : TopBarController {
    var currentInsets: Insets = Insets.NONE
        private set
    var isBackButtonVisible = false
        private set

    init {
        insets.onEach { value -> (value as? Insets)?.let { currentInsets = it } }.launchIn(coroutineScope)
    }

    override fun setTitle(title: String?) {
        activity.title = title ?: userProfile.appConfig?.booksConfig?.appIdentifier
    }

    override fun setBackButtonVisible(visible: Boolean) {
        isBackButtonVisible = visible
    }
}
