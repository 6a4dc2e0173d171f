/*
 * Binds the m_delete_items_toolbar layout to typed fields. inflate builds the view tree and passes
 * its root to bind, which casts it to LinearLayout and finds four buttons and two nested layouts
 * named for active and inactive editing. Every child is required, so a binding exists only when
 * all six are present. The root is kept twice, as rootView and as mDeleteItemsToolbar, which
 * therefore refer to one view.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MDeleteItemsToolbarBinding {
   private final LinearLayout rootView;
   /**
    * Same view as rootView, because bind passes the cast root for both arguments.
    */
   public final LinearLayout mDeleteItemsToolbar;
   public final Button mToolbarDeleteItemsButton;
   public final Button mToolbarDeleteItemsDeleteButton;
   public final Button mToolbarDeleteItemsDoneButton;
   public final LinearLayout mToolbarDeleteItemsEditActive;
   public final LinearLayout mToolbarDeleteItemsEditInactive;
   public final Button mToolbarDeleteItemsSelectAllButton;

   private MDeleteItemsToolbarBinding(LinearLayout rootView, LinearLayout mDeleteItemsToolbar, Button mToolbarDeleteItemsButton, Button mToolbarDeleteItemsDeleteButton, Button mToolbarDeleteItemsDoneButton, LinearLayout mToolbarDeleteItemsEditActive, LinearLayout mToolbarDeleteItemsEditInactive, Button mToolbarDeleteItemsSelectAllButton) {
      this.rootView = rootView;
      this.mDeleteItemsToolbar = mDeleteItemsToolbar;
      this.mToolbarDeleteItemsButton = mToolbarDeleteItemsButton;
      this.mToolbarDeleteItemsDeleteButton = mToolbarDeleteItemsDeleteButton;
      this.mToolbarDeleteItemsDoneButton = mToolbarDeleteItemsDoneButton;
      this.mToolbarDeleteItemsEditActive = mToolbarDeleteItemsEditActive;
      this.mToolbarDeleteItemsEditInactive = mToolbarDeleteItemsEditInactive;
      this.mToolbarDeleteItemsSelectAllButton = mToolbarDeleteItemsSelectAllButton;
   }

   public LinearLayout getRoot() {
      return this.rootView;
   }

   public static MDeleteItemsToolbarBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, (ViewGroup)null, false);
   }

   public static MDeleteItemsToolbarBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // Inflating against parent lets it provide layout parameters without attaching. addView
      // below attaches the root when asked and requires parent non-null in that case.
      View root = inflater.inflate(R.layout.m_delete_items_toolbar, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   public static MDeleteItemsToolbarBinding bind(View rootView) {
      // The root is cast first, so a root that is not a LinearLayout throws ClassCastException
      // before any child search.
      LinearLayout mDeleteItemsToolbar = (LinearLayout)rootView;
      // id is set just before each of the six lookups and stays there on failure. For example, if
      // the done button is absent, id stays at m_toolbar_delete_items_done_button, the three
      // remaining lookups are skipped, and the exception below names that resource.
      int id = R.id.m_toolbar_delete_items_button;
      Button mToolbarDeleteItemsButton = (Button)ViewBindings.findChildViewById(rootView, id);
      if (mToolbarDeleteItemsButton != null) {
         id = R.id.m_toolbar_delete_items_delete_button;
         Button mToolbarDeleteItemsDeleteButton = (Button)ViewBindings.findChildViewById(rootView, id);
         if (mToolbarDeleteItemsDeleteButton != null) {
            id = R.id.m_toolbar_delete_items_done_button;
            Button mToolbarDeleteItemsDoneButton = (Button)ViewBindings.findChildViewById(rootView, id);
            if (mToolbarDeleteItemsDoneButton != null) {
               id = R.id.m_toolbar_delete_items_edit_active;
               LinearLayout mToolbarDeleteItemsEditActive = (LinearLayout)ViewBindings.findChildViewById(rootView, id);
               if (mToolbarDeleteItemsEditActive != null) {
                  id = R.id.m_toolbar_delete_items_edit_inactive;
                  LinearLayout mToolbarDeleteItemsEditInactive = (LinearLayout)ViewBindings.findChildViewById(rootView, id);
                  if (mToolbarDeleteItemsEditInactive != null) {
                     id = R.id.m_toolbar_delete_items_select_all_button;
                     Button mToolbarDeleteItemsSelectAllButton = (Button)ViewBindings.findChildViewById(rootView, id);
                     if (mToolbarDeleteItemsSelectAllButton != null) {
                        return new MDeleteItemsToolbarBinding((LinearLayout)rootView, mDeleteItemsToolbar, mToolbarDeleteItemsButton, mToolbarDeleteItemsDeleteButton, mToolbarDeleteItemsDoneButton, mToolbarDeleteItemsEditActive, mToolbarDeleteItemsEditInactive, mToolbarDeleteItemsSelectAllButton);
                     }
                  }
               }
            }
         }
      }

      // id is turned into its resource name only for the message, so the thrown text identifies
      // the layout entry rather than a raw integer.
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
   }

   /**
    * Returns the same root as getRoot, typed as View.
    */
   public View getRoot_2() {
      return getRoot();
   }
}
