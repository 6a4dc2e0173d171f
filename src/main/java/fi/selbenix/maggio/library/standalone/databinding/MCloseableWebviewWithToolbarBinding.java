/*
 * Binds the m_closeable_webview_with_toolbar layout to typed fields. inflate builds the view tree
 * and passes its root to bind, which finds the close button and the toolbar beneath it and wraps
 * them with the root. Both inflate overloads end in bind, so each path reports an absent child the
 * same way.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MCloseableWebviewWithToolbarBinding {
   private final LinearLayout rootView;
   public final Button mCloseableWebviewCloseButton;
   public final Toolbar mCloseableWebviewToolbar;

   private MCloseableWebviewWithToolbarBinding(LinearLayout rootView, Button mCloseableWebviewCloseButton, Toolbar mCloseableWebviewToolbar) {
      this.rootView = rootView;
      this.mCloseableWebviewCloseButton = mCloseableWebviewCloseButton;
      this.mCloseableWebviewToolbar = mCloseableWebviewToolbar;
   }

   public LinearLayout getRoot() {
      return this.rootView;
   }

   public static MCloseableWebviewWithToolbarBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, (ViewGroup)null, false);
   }

   public static MCloseableWebviewWithToolbarBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // parent supplies layout parameters without attaching. If attaching is asked for, addView
      // below does it and needs a non-null parent.
      View root = inflater.inflate(R.layout.m_closeable_webview_with_toolbar, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   public static MCloseableWebviewWithToolbarBinding bind(View rootView) {
      // id is updated before each lookup, so the exception names the first absent view. If the
      // close button is missing, the toolbar is never searched.
      int id = R.id.m_closeable_webview_close_button;
      Button mCloseableWebviewCloseButton = (Button)ViewBindings.findChildViewById(rootView, id);
      if (mCloseableWebviewCloseButton != null) {
         id = R.id.m_closeable_webview_toolbar;
         Toolbar mCloseableWebviewToolbar = (Toolbar)ViewBindings.findChildViewById(rootView, id);
         if (mCloseableWebviewToolbar != null) {
            // The LinearLayout cast happens only once both children exist.
            return new MCloseableWebviewWithToolbarBinding((LinearLayout)rootView, mCloseableWebviewCloseButton, mCloseableWebviewToolbar);
         }
      }

      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
   }

   public View getRoot_2() {
      return getRoot();
   }
}
