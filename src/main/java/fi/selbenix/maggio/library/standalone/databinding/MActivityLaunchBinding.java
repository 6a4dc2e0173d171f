/*
 * Binds the m_activity_launch layout to typed fields. inflate builds the view tree and passes its
 * root to bind. bind finds the connection-error text and the progress bar, then wraps them with
 * the root. Both inflate overloads end in bind, so every path fails the same way when a child is
 * absent.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MActivityLaunchBinding {
   private final LinearLayout rootView;
   public final TextView launchActivityConnectionError;
   public final ProgressBar launchActivityProgressBar;

   private MActivityLaunchBinding(LinearLayout rootView, TextView launchActivityConnectionError, ProgressBar launchActivityProgressBar) {
      this.rootView = rootView;
      this.launchActivityConnectionError = launchActivityConnectionError;
      this.launchActivityProgressBar = launchActivityProgressBar;
   }

   public LinearLayout getRoot() {
      return this.rootView;
   }

   public static MActivityLaunchBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, (ViewGroup)null, false);
   }

   public static MActivityLaunchBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // The parent only supplies layout parameters here; attaching happens separately below, and
      // parent must be non-null when attachToParent is true.
      View root = inflater.inflate(R.layout.m_activity_launch, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   public static MActivityLaunchBinding bind(View rootView) {
      // id tracks the current lookup, so the exception names the first missing child and the later
      // lookups are skipped.
      int id = R.id.launch_activity_connection_error;
      TextView launchActivityConnectionError = (TextView)ViewBindings.findChildViewById(rootView, id);
      if (launchActivityConnectionError != null) {
         id = R.id.launch_activity_progress_bar;
         ProgressBar launchActivityProgressBar = (ProgressBar)ViewBindings.findChildViewById(rootView, id);
         if (launchActivityProgressBar != null) {
            // The root cast comes last, so a root that is not a LinearLayout fails only after both
            // children are found.
            return new MActivityLaunchBinding((LinearLayout)rootView, launchActivityConnectionError, launchActivityProgressBar);
         }
      }

      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
   }

   public View getRoot_2() {
      return getRoot();
   }
}
