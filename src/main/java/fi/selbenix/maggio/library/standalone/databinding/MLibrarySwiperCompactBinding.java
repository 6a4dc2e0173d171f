/*
 * Inflates or binds the m_library_swiper_compact layout, whose root is a MenuTabNavigator, and
 * holds the root, seven required child views and the root again as mTabsMenuDrawer. Both inflate
 * overloads lead into bind. bind fills each field by id, except the drawer, which it takes
 * straight from the root. The first id it cannot find ends the lookups, and the error message
 * names that id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator;

public final class MLibrarySwiperCompactBinding implements ViewBinding {
    @NonNull
    private final MenuTabNavigator rootView;

    @NonNull
    public final AppBarLayout appbar;

    /**
     * Here the library_top_bar id is a Toolbar, while MLibrarySwiperBinding types the same id as
     * LinearLayout. Code shared between the two layouts must not assume one class.
     */
    @NonNull
    public final Toolbar libraryTopBar;

    @NonNull
    public final ImageView mTabTitleImageView;

    @NonNull
    public final TextView mTabTitleView;

    /**
     * The same object as rootView, because the drawer is the layout's root.
     */
    @NonNull
    public final MenuTabNavigator mTabsMenuDrawer;

    @NonNull
    public final ImageButton mTabsTocButton;

    @NonNull
    public final RecyclerView mTabsTocListView;

    @NonNull
    public final CustomViewPager mViewpager;

    private MLibrarySwiperCompactBinding(@NonNull MenuTabNavigator rootView,
            @NonNull AppBarLayout appbar, @NonNull Toolbar libraryTopBar,
            @NonNull ImageView mTabTitleImageView, @NonNull TextView mTabTitleView,
            @NonNull MenuTabNavigator mTabsMenuDrawer, @NonNull ImageButton mTabsTocButton,
            @NonNull RecyclerView mTabsTocListView, @NonNull CustomViewPager mViewpager) {
        this.rootView = rootView;
        this.appbar = appbar;
        this.libraryTopBar = libraryTopBar;
        this.mTabTitleImageView = mTabTitleImageView;
        this.mTabTitleView = mTabTitleView;
        this.mTabsMenuDrawer = mTabsMenuDrawer;
        this.mTabsTocButton = mTabsTocButton;
        this.mTabsTocListView = mTabsTocListView;
        this.mViewpager = mViewpager;
    }

    @Override
    @NonNull
    public MenuTabNavigator getRoot() {
        return rootView;
    }

    @NonNull
    public static MLibrarySwiperCompactBinding inflate(@NonNull LayoutInflater inflater) {
        // Builds the tree with no parent and leaves it detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MLibrarySwiperCompactBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only provides layout params. Attaching is done below, so the returned root is
        // always this layout's own.
        View root = inflater.inflate(R.layout.m_library_swiper_compact, parent, false);
        // A true flag with a null parent fails at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MLibrarySwiperCompactBinding bind(@NonNull View rootView) {
        // Any missing view breaks out to the error below with its id.
        int id;
        // Seven ids are looked up in this order, and the first one absent is the one reported.
        missingId: {
            id = R.id.appbar;
            AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
            if (appbar == null) {
                break missingId;
            }

            id = R.id.library_top_bar;
            Toolbar libraryTopBar = ViewBindings.findChildViewById(rootView, id);
            if (libraryTopBar == null) {
                break missingId;
            }

            id = R.id.m_tab_title_image_view;
            ImageView mTabTitleImageView = ViewBindings.findChildViewById(rootView, id);
            if (mTabTitleImageView == null) {
                break missingId;
            }

            id = R.id.m_tab_title_view;
            TextView mTabTitleView = ViewBindings.findChildViewById(rootView, id);
            if (mTabTitleView == null) {
                break missingId;
            }

            // findChildViewById searches only below the given view, so the root cannot be found by
            // id and is cast instead. This cast runs before the last three lookups, so a root of
            // another type throws ClassCastException even when later ids are also missing.
            MenuTabNavigator mTabsMenuDrawer = (MenuTabNavigator) rootView;

            id = R.id.m_tabs_toc_button;
            ImageButton mTabsTocButton = ViewBindings.findChildViewById(rootView, id);
            if (mTabsTocButton == null) {
                break missingId;
            }

            id = R.id.m_tabs_toc_list_view;
            RecyclerView mTabsTocListView = ViewBindings.findChildViewById(rootView, id);
            if (mTabsTocListView == null) {
                break missingId;
            }

            id = R.id.m_viewpager;
            CustomViewPager mViewpager = ViewBindings.findChildViewById(rootView, id);
            if (mViewpager == null) {
                break missingId;
            }

            // The root is cast a second time for the rootView field, so rootView and
            // mTabsMenuDrawer point to one object.
            return new MLibrarySwiperCompactBinding((MenuTabNavigator) rootView, appbar,
                    libraryTopBar, mTabTitleImageView, mTabTitleView, mTabsMenuDrawer,
                    mTabsTocButton, mTabsTocListView, mViewpager);
        }
        // id still holds the failed lookup, and its resource name goes into the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
