/*
 * Inflates the m_library_swiper layout or takes an already inflated tree, finds five required
 * child views by id, and keeps them in final fields next to the CoordinatorLayout root. Both
 * inflate overloads end in bind, so every instance comes through the same lookup path. The private
 * constructor only stores what bind found, and the fields stay fixed references into that one view
 * tree.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public final class MLibrarySwiperBinding implements ViewBinding {
    /**
     * Kept private and reached through getRoot, which narrows the ViewBinding return type to
     * CoordinatorLayout.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final AppBarLayout appbar;

    @NonNull
    public final LinearLayout libraryTopBar;

    @NonNull
    public final ImageView mAppLogo;

    @NonNull
    public final SlidingTabLayout mSlidingTabs;

    @NonNull
    public final CustomViewPager mViewpager;

    private MLibrarySwiperBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appbar,
            @NonNull LinearLayout libraryTopBar, @NonNull ImageView mAppLogo,
            @NonNull SlidingTabLayout mSlidingTabs, @NonNull CustomViewPager mViewpager) {
        this.rootView = rootView;
        this.appbar = appbar;
        this.libraryTopBar = libraryTopBar;
        this.mAppLogo = mAppLogo;
        this.mSlidingTabs = mSlidingTabs;
        this.mViewpager = mViewpager;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MLibrarySwiperBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing a null parent and false leaves the root detached and without parent layout
        // params, so the caller must add getRoot() to a container itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MLibrarySwiperBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToRoot false the inflater still uses parent to build the root's layout
        // params, and it returns the layout's own root, not the parent, which is what bind
        // expects.
        View root = inflater.inflate(R.layout.m_library_swiper, parent, false);
        // A true flag needs a non-null parent, because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MLibrarySwiperBinding bind(@NonNull View rootView) {
        // Any missing view breaks out to the error below with its id.
        int id;
        // Lookups run in this fixed order, so only the first absent id is reported: with both
        // appbar and m_viewpager missing, the message names appbar.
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

            id = R.id.m_app_logo;
            ImageView mAppLogo = ViewBindings.findChildViewById(rootView, id);
            if (mAppLogo == null) {
                break missingId;
            }

            id = R.id.m_sliding_tabs;
            SlidingTabLayout mSlidingTabs = ViewBindings.findChildViewById(rootView, id);
            if (mSlidingTabs == null) {
                break missingId;
            }

            id = R.id.m_viewpager;
            CustomViewPager mViewpager = ViewBindings.findChildViewById(rootView, id);
            if (mViewpager == null) {
                break missingId;
            }

            // The cast assumes the layout root is a CoordinatorLayout, and any other root type
            // throws ClassCastException here instead.
            return new MLibrarySwiperBinding((CoordinatorLayout) rootView, appbar, libraryTopBar,
                    mAppLogo, mSlidingTabs, mViewpager);
        }
        // id still holds the failed lookup, and getResourceName turns it into the
        // package:type/entry name used in the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
