/*
 * Checks by reflection that each listed binding class can inflate its layout and bind to that
 * layout's root. For each class it calls the static inflate(LayoutInflater) and takes getRoot() of
 * the result. It then calls the static bind(View) on that root and expects getRoot() of the new
 * binding to be the same object. The inflater's context wraps the application context in
 * Theme_Standalone, so theme attributes used by the layouts can resolve without an activity.
 */
package fi.selbenix.maggio.library.standalone.databinding

import android.content.Context
import android.view.LayoutInflater
import android.view.ContextThemeWrapper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.maggio.library.standalone.R
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Every layout that a binding class binds inflates through the binding's own inflate(LayoutInflater),
 * and bind(View) finds all the views it looks up (it throws "Missing required view" otherwise).
 */
@RunWith(RobolectricTestRunner::class)
class BindingLayoutsTest {
    /**
     * Adding a binding to this list is all it takes to cover its layout. A class without a public
     * static inflate(LayoutInflater) or bind(View) makes getMethod throw NoSuchMethodException,
     * which fails the test.
     */
    private val bindings = listOf(
        BookmarkCellBinding::class.java,
        EditionsLatestEditionViewBinding::class.java,
        FragmentDownloadedEditionsBinding::class.java,
        FragmentEditionBookmarksBinding::class.java,
        FragmentEditionsSpringboardBinding::class.java,
        FragmentSettingsDevelopmentScreenBinding::class.java,
        MActivityLaunchBinding::class.java,
        MActivityLibraryBinding::class.java,
        MArticlesTopBarContentBinding::class.java,
        MButtonsTabbarContentBinding::class.java,
        MCloseableWebviewWithToolbarBinding::class.java,
        MCustomActivityLaunchBinding::class.java,
        MDeleteItemsToolbarBinding::class.java,
        MEditionsSectionHeaderBinding::class.java,
        MFragmentBooksBinding::class.java,
        MFragmentEditionOpenerBinding::class.java,
        MFragmentEditionsProductBinding::class.java,
        MFragmentN3kListBinding::class.java,
        MFragmentPushNotificationSettingsUiBinding::class.java,
        MFragmentSearchNewsBinding::class.java,
        MFragmentSettingsPageBinding::class.java,
        MLibrarySwiperBinding::class.java,
        MLibrarySwiperButtonsBinding::class.java,
        MLibrarySwiperCompactBinding::class.java,
        MLocalN3kContainerBinding::class.java,
        MLocalNewsToolbarBinding::class.java,
        MNewsSwiperBinding::class.java,
        MPaywallMeterStripBinding::class.java,
        MPhotoGalleryBinding::class.java,
        MPreparingSpinnerLayoutBinding::class.java,
        MPushNotificationTopicSettingBinding::class.java,
        MRecyclerGridItemIssueBinding::class.java,
        MScrollIndicatorViewBinding::class.java,
        MSpringboardGroupSeparatorBinding::class.java,
        MTabEntryBinding::class.java,
        MTopBarViewBinding::class.java,
        MViewExtraSettingsCardBinding::class.java,
        NewsListProgressbarAndErrorBinding::class.java,
        SettingsItemAppVersionBinding::class.java,
        SettingsItemButtonBinding::class.java,
        SettingsItemToggleBinding::class.java,
        SpringboardEditorialProductsHeaderBinding::class.java,
    )

    @Test
    fun everyBindingInflatesItsLayoutAndFindsItsViews() {
        // One themed context serves every layout. Layouts that read theme attributes would fail to
        // inflate against an unthemed context.
        val context = ContextThemeWrapper(ApplicationProvider.getApplicationContext<Context>(), R.style.Theme_Standalone)
        val inflater = LayoutInflater.from(context)
        for (binding in bindings) {
            // not every one of these classes implements ViewBinding, but each has getRoot()
            val getRoot = binding.getMethod("getRoot")
            // inflate is static, so invoke gets null as its receiver. Its result is the binding
            // instance, on which getRoot is then called.
            val root = getRoot.invoke(binding.getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater)) as View
            // The class's simple name is the assertion message, so a failure names the binding
            // that broke.
            assertNotNull(binding.simpleName, root)
            // bind on the same root again finds the same views
            assertSame(binding.simpleName, root, getRoot.invoke(binding.getMethod("bind", View::class.java).invoke(null, root)))
        }
    }
}
