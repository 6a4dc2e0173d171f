/*
 * Binds the m_buttons_tabbar_content layout to typed fields. inflate builds the view tree and
 * passes its root to bind, which finds the miniplayer container and a Compose host view inside it.
 * The root LinearLayout doubles as mTabbarContent, so that field and getRoot refer to one view.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.compose.ui.platform.ComposeView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MButtonsTabbarContentBinding {
   private final LinearLayout rootView;
   public final LinearLayout mTabbarContent;
   public final LinearLayout mTopBarMiniplayerContainer;
   public final ComposeView topBarComposeView;

   private MButtonsTabbarContentBinding(LinearLayout rootView, LinearLayout mTabbarContent, LinearLayout mTopBarMiniplayerContainer, ComposeView topBarComposeView) {
      this.rootView = rootView;
      this.mTabbarContent = mTabbarContent;
      this.mTopBarMiniplayerContainer = mTopBarMiniplayerContainer;
      this.topBarComposeView = topBarComposeView;
   }

   public LinearLayout getRoot() {
      return this.rootView;
   }

   public static MButtonsTabbarContentBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, (ViewGroup)null, false);
   }

   public static MButtonsTabbarContentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // The layout is inflated against parent only for layout parameters. When attachToParent is
      // true the root is added below, so parent must then be non-null.
      View root = inflater.inflate(R.layout.m_buttons_tabbar_content, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   public static MButtonsTabbarContentBinding bind(View rootView) {
      // The root is cast before the lookups, so a root of the wrong type fails with
      // ClassCastException rather than the missing-view error.
      LinearLayout mTabbarContent = (LinearLayout)rootView;
      int id = R.id.m_top_bar_miniplayer_container;
      LinearLayout mTopBarMiniplayerContainer = (LinearLayout)ViewBindings.findChildViewById(rootView, id);
      if (mTopBarMiniplayerContainer != null) {
         id = R.id.top_bar_compose_view;
         ComposeView topBarComposeView = (ComposeView)ViewBindings.findChildViewById(rootView, id);
         if (topBarComposeView != null) {
            return new MButtonsTabbarContentBinding((LinearLayout)rootView, mTabbarContent, mTopBarMiniplayerContainer, topBarComposeView);
         }
      }

      // Names the resource held in id, which is the first child found missing.
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
   }

   public View getRoot_2() {
      return getRoot();
   }
}
