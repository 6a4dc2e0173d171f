/*
 * Binds the m_custom_activity_launch layout to typed fields. inflate builds the view tree and
 * passes its root to bind, which finds the connection-error text, the progress bar and the splash
 * logo and wraps them with the root. It holds the same error and progress fields as the plain
 * launch binding, plus the splash views. The FrameLayout root is kept twice, as rootView and as
 * mSplashBackgroundView.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MCustomActivityLaunchBinding {
   private final FrameLayout rootView;
   public final TextView launchActivityConnectionError;
   public final ProgressBar launchActivityProgressBar;
   public final FrameLayout mSplashBackgroundView;
   public final AppCompatImageView mSplashLogoImageView;

   private MCustomActivityLaunchBinding(FrameLayout rootView, TextView launchActivityConnectionError, ProgressBar launchActivityProgressBar, FrameLayout mSplashBackgroundView, AppCompatImageView mSplashLogoImageView) {
      this.rootView = rootView;
      this.launchActivityConnectionError = launchActivityConnectionError;
      this.launchActivityProgressBar = launchActivityProgressBar;
      this.mSplashBackgroundView = mSplashBackgroundView;
      this.mSplashLogoImageView = mSplashLogoImageView;
   }

   public FrameLayout getRoot() {
      return this.rootView;
   }

   public static MCustomActivityLaunchBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, (ViewGroup)null, false);
   }

   public static MCustomActivityLaunchBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // parent only contributes layout parameters here. addView below attaches the root and needs
      // a non-null parent when attachToParent is true.
      View root = inflater.inflate(R.layout.m_custom_activity_launch, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   public static MCustomActivityLaunchBinding bind(View rootView) {
      int id = R.id.launch_activity_connection_error;
      TextView launchActivityConnectionError = (TextView)ViewBindings.findChildViewById(rootView, id);
      if (launchActivityConnectionError != null) {
         id = R.id.launch_activity_progress_bar;
         ProgressBar launchActivityProgressBar = (ProgressBar)ViewBindings.findChildViewById(rootView, id);
         if (launchActivityProgressBar != null) {
            // The root is cast in the middle of the chain, after the text and progress bar are
            // found but before the logo lookup. So a root that is not a FrameLayout but has both
            // children throws ClassCastException instead of the missing-view error.
            FrameLayout mSplashBackgroundView = (FrameLayout)rootView;
            id = R.id.m_splash_logo_image_view;
            AppCompatImageView mSplashLogoImageView = (AppCompatImageView)ViewBindings.findChildViewById(rootView, id);
            if (mSplashLogoImageView != null) {
               return new MCustomActivityLaunchBinding((FrameLayout)rootView, launchActivityConnectionError, launchActivityProgressBar, mSplashBackgroundView, mSplashLogoImageView);
            }
         }
      }

      // Reports whichever id was being looked up when a child came back null.
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
   }

   public View getRoot_2() {
      return getRoot();
   }
}
