/*
 * Both helpers take the activity-scoped StandaloneViewModel and run the callback on each emission
 * of its insets flow. The flow is collected in the view lifecycle scope, so collection ends with
 * the fragment's view, and they must be called only while that view exists. The second helper also
 * passes whether the fragment's tab group shows a bottom tab bar.
 */
package fi.selbenix.maggio.library.ui

import androidx.core.graphics.Insets
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import fi.selbenix.maggio.library.StandaloneViewModel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal const val KEY_TAB_GROUP_ID: String = "tab_group_id"

internal fun Fragment.applyEdgeToEdgeInsets(body: suspend (Insets) -> Unit) {
    val insetsHolder by activityViewModels<StandaloneViewModel>()
    insetsHolder.insets
        .onEach(body)
        .launchIn(viewLifecycleOwner.lifecycleScope)
}

internal fun Fragment.applyEdgeToEdgeInsetsConsideringBottomTabBar(body: suspend (Insets, Boolean) -> Unit) {
    // A missing argument or bundle leaves this null, which counts as no bottom tabs.
    val tabGroupId = arguments?.getString(KEY_TAB_GROUP_ID)
    // The library tab group is not shown with a bottom tab bar
    val hasBottomTabs = tabGroupId != null && tabGroupId != "_richie_library_"

    val insetsHolder by activityViewModels<StandaloneViewModel>()
    insetsHolder.insets
        .onEach { body(it, hasBottomTabs) }
        .launchIn(viewLifecycleOwner.lifecycleScope)
}
