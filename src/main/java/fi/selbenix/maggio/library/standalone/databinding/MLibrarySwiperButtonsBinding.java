/*
 * Inflates or binds the m_library_swiper_buttons layout and collects its CoordinatorLayout root,
 * four required child views and one nested binding into final fields. Both inflate overloads end
 * in bind. bind checks each id in turn and stops at the first one it cannot find. The view under
 * m_tabbar_content is handed on to MButtonsTabbarContentBinding.bind, so the caller reaches that
 * part's children through the nested object and not through a plain view.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout;

public final class MLibrarySwiperButtonsBinding implements ViewBinding {
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final AppBarLayout appbar;

    @NonNull
    public final LinearLayout libraryTopBar;

    @NonNull
    public final SlidingTabLayout mSlidingTabs;

    /**
     * Holds a binding object rather than a view. It is built from the view found under
     * m_tabbar_content, so that part's children are read through this field.
     */
    @NonNull
    public final MButtonsTabbarContentBinding mTabbarContent;

    @NonNull
    public final CustomViewPager mViewpager;

    private MLibrarySwiperButtonsBinding(@NonNull CoordinatorLayout rootView,
            @NonNull AppBarLayout appbar, @NonNull LinearLayout libraryTopBar,
            @NonNull SlidingTabLayout mSlidingTabs,
            @NonNull MButtonsTabbarContentBinding mTabbarContent,
            @NonNull CustomViewPager mViewpager) {
        this.rootView = rootView;
        this.appbar = appbar;
        this.libraryTopBar = libraryTopBar;
        this.mSlidingTabs = mSlidingTabs;
        this.mTabbarContent = mTabbarContent;
        this.mViewpager = mViewpager;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MLibrarySwiperButtonsBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent and false leave the root detached, so the caller attaches getRoot()
        // itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MLibrarySwiperButtonsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params here. Attaching is done by hand below, so bind
        // always gets the layout's own root.
        View root = inflater.inflate(R.layout.m_library_swiper_buttons, parent, false);
        // A true flag needs a non-null parent, since addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MLibrarySwiperButtonsBinding bind(@NonNull View rootView) {
        // Any missing view breaks out to the error below with its id.
        int id;
        // Ids are checked in this order, and the message names the first absent one. If
        // m_sliding_tabs and m_viewpager are both missing, m_sliding_tabs is reported.
        missingId: {
            id = R.id.appbar;
            AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
            if (appbar == null) {
                break missingId;
            }

            id = R.id.library_top_bar;
            LinearLayout libraryTopBar = ViewBindings.findChildViewById(rootView, id);
            if (libraryTopBar == null) {
                break missingId;
            }

            id = R.id.m_sliding_tabs;
            SlidingTabLayout mSlidingTabs = ViewBindings.findChildViewById(rootView, id);
            if (mSlidingTabs == null) {
                break missingId;
            }

            id = R.id.m_tabbar_content;
            View mTabbarContent = ViewBindings.findChildViewById(rootView, id);
            if (mTabbarContent == null) {
                break missingId;
            }
            // The nested bind runs as soon as its view is found and before m_viewpager is checked.
            // An exception thrown from it leaves this method directly and never reaches the error
            // below.
            MButtonsTabbarContentBinding binding_mTabbarContent = MButtonsTabbarContentBinding.bind(mTabbarContent);

            id = R.id.m_viewpager;
            CustomViewPager mViewpager = ViewBindings.findChildViewById(rootView, id);
            if (mViewpager == null) {
                break missingId;
            }

            // A root that is not a CoordinatorLayout fails this cast with ClassCastException.
            return new MLibrarySwiperButtonsBinding((CoordinatorLayout) rootView, appbar,
                    libraryTopBar, mSlidingTabs, binding_mTabbarContent, mViewpager);
        }
        // id holds the last lookup tried, which is the missing one, and is turned into its
        // resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
