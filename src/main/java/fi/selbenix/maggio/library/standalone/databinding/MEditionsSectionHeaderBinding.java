/*
 * Binds the m_editions_section_header layout to typed fields. inflate builds the view tree and
 * passes its root to bind, which finds the section indicator image and the title text inside it.
 * Both inflate overloads end in bind, so each reports an absent child the same way.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MEditionsSectionHeaderBinding {
   private final LinearLayout rootView;
   public final ImageView mSectionIndicator;
   public final TextView mSectionTitle;

   private MEditionsSectionHeaderBinding(LinearLayout rootView, ImageView mSectionIndicator, TextView mSectionTitle) {
      this.rootView = rootView;
      this.mSectionIndicator = mSectionIndicator;
      this.mSectionTitle = mSectionTitle;
   }

   public LinearLayout getRoot() {
      return this.rootView;
   }

   public static MEditionsSectionHeaderBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, (ViewGroup)null, false);
   }

   public static MEditionsSectionHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // parent supplies layout parameters only. addView below attaches the root when asked and
      // needs a non-null parent.
      View root = inflater.inflate(R.layout.m_editions_section_header, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   public static MEditionsSectionHeaderBinding bind(View rootView) {
      // id is advanced before each lookup, so a missing indicator names m_section_indicator and
      // the title is never searched.
      int id = R.id.m_section_indicator;
      ImageView mSectionIndicator = (ImageView)ViewBindings.findChildViewById(rootView, id);
      if (mSectionIndicator != null) {
         id = R.id.m_section_title;
         TextView mSectionTitle = (TextView)ViewBindings.findChildViewById(rootView, id);
         if (mSectionTitle != null) {
            // The LinearLayout cast runs only after both children are found.
            return new MEditionsSectionHeaderBinding((LinearLayout)rootView, mSectionIndicator, mSectionTitle);
         }
      }

      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
   }

   public View getRoot_2() {
      return getRoot();
   }
}
