/*
 * Binds the m_activity_library layout, whose root is a ProtectionLayout, to typed fields. inflate
 * builds the view tree and passes its root to bind, which finds the bottom navigation bar, two
 * frame containers and the swipe-refresh layout beneath it. The root is stored twice, as the
 * private root and as libraryProtectionLayout, so getRoot and that field return the same instance.
 * bind checks each child in a fixed order and stops at the first absent one.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.insets.ProtectionLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MActivityLibraryBinding {
   private final ProtectionLayout rootView;
   /**
    * Same object as rootView, because bind passes the cast root for both constructor arguments.
    */
   public final ProtectionLayout libraryProtectionLayout;
   public final BottomNavigationView mBottomNavigationBar;
   public final FrameLayout mLibraryContentView;
   public final FrameLayout mLibraryFragmentContainer;
   public final SwipeRefreshLayout mRemoteDataLoadingIndicator;

   private MActivityLibraryBinding(ProtectionLayout rootView, ProtectionLayout libraryProtectionLayout, BottomNavigationView mBottomNavigationBar, FrameLayout mLibraryContentView, FrameLayout mLibraryFragmentContainer, SwipeRefreshLayout mRemoteDataLoadingIndicator) {
      this.rootView = rootView;
      this.libraryProtectionLayout = libraryProtectionLayout;
      this.mBottomNavigationBar = mBottomNavigationBar;
      this.mLibraryContentView = mLibraryContentView;
      this.mLibraryFragmentContainer = mLibraryFragmentContainer;
      this.mRemoteDataLoadingIndicator = mRemoteDataLoadingIndicator;
   }

   public ProtectionLayout getRoot() {
      return this.rootView;
   }

   public static MActivityLibraryBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, (ViewGroup)null, false);
   }

   public static MActivityLibraryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // Inflating against parent gives the root layout parameters from that parent without
      // attaching it. addView below does the attaching and needs parent non-null when
      // attachToParent is true.
      View root = inflater.inflate(R.layout.m_activity_library, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   public static MActivityLibraryBinding bind(View rootView) {
      // The root is cast before any lookup, so a root of another type throws ClassCastException
      // before any missing-view check.
      ProtectionLayout libraryProtectionLayout = (ProtectionLayout)rootView;
      int id = R.id.m_bottom_navigation_bar;
      BottomNavigationView mBottomNavigationBar = (BottomNavigationView)ViewBindings.findChildViewById(rootView, id);
      if (mBottomNavigationBar != null) {
         id = R.id.m_library_content_view;
         FrameLayout mLibraryContentView = (FrameLayout)ViewBindings.findChildViewById(rootView, id);
         if (mLibraryContentView != null) {
            id = R.id.m_library_fragment_container;
            FrameLayout mLibraryFragmentContainer = (FrameLayout)ViewBindings.findChildViewById(rootView, id);
            if (mLibraryFragmentContainer != null) {
               id = R.id.m_remote_data_loading_indicator;
               SwipeRefreshLayout mRemoteDataLoadingIndicator = (SwipeRefreshLayout)ViewBindings.findChildViewById(rootView, id);
               if (mRemoteDataLoadingIndicator != null) {
                  return new MActivityLibraryBinding(libraryProtectionLayout, libraryProtectionLayout, mBottomNavigationBar, mLibraryContentView, mLibraryFragmentContainer, mRemoteDataLoadingIndicator);
               }
            }
         }
      }

      // id still holds the last resource looked up. For example, if the content view is absent,
      // the message names m_library_content_view and the fragment container is never searched.
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
   }

   /**
    * Returns the getRoot view widened to View.
    */
   public View getRoot_2() {
      return getRoot();
   }
}
