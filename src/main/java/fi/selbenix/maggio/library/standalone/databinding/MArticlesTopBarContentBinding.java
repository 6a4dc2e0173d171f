/*
 * Binds the m_articles_top_bar_content layout to typed fields for a top bar with back, close and
 * share buttons and a title. inflate builds the view tree and passes the root to bind, which casts
 * the root to LinearLayout and looks up the four children in turn. The root is kept twice, as
 * rootView and as mArticlesTopBarContainer, so both give the same instance.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MArticlesTopBarContentBinding {
   private final LinearLayout rootView;
   /**
    * Same instance as rootView: bind casts the root once for this field and again for the
    * constructor's first argument.
    */
   public final LinearLayout mArticlesTopBarContainer;
   public final ImageButton mArticlesTopScrollBarBackButton;
   public final Button mArticlesTopScrollBarCloseButton;
   public final ImageButton mArticlesTopScrollBarShareArticleButton;
   public final TextView mArticlesTopScrollBarTitle;

   private MArticlesTopBarContentBinding(LinearLayout rootView, LinearLayout mArticlesTopBarContainer, ImageButton mArticlesTopScrollBarBackButton, Button mArticlesTopScrollBarCloseButton, ImageButton mArticlesTopScrollBarShareArticleButton, TextView mArticlesTopScrollBarTitle) {
      this.rootView = rootView;
      this.mArticlesTopBarContainer = mArticlesTopBarContainer;
      this.mArticlesTopScrollBarBackButton = mArticlesTopScrollBarBackButton;
      this.mArticlesTopScrollBarCloseButton = mArticlesTopScrollBarCloseButton;
      this.mArticlesTopScrollBarShareArticleButton = mArticlesTopScrollBarShareArticleButton;
      this.mArticlesTopScrollBarTitle = mArticlesTopScrollBarTitle;
   }

   public LinearLayout getRoot() {
      return this.rootView;
   }

   public static MArticlesTopBarContentBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, (ViewGroup)null, false);
   }

   public static MArticlesTopBarContentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // The parent only contributes layout parameters. The false flag leaves attaching to the
      // addView call below, which requires a non-null parent when attachToParent is true.
      View root = inflater.inflate(R.layout.m_articles_top_bar_content, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   public static MArticlesTopBarContentBinding bind(View rootView) {
      // This cast runs first, so a root that is not a LinearLayout throws ClassCastException
      // before any child is searched.
      LinearLayout mArticlesTopBarContainer = (LinearLayout)rootView;
      // Each lookup overwrites id before searching, so on failure the exception reports the first
      // missing child. For instance, a missing share button leaves id at
      // m_articles_top_scroll_bar_share_article_button, and the title is never checked.
      int id = R.id.m_articles_top_scroll_bar_back_button;
      ImageButton mArticlesTopScrollBarBackButton = (ImageButton)ViewBindings.findChildViewById(rootView, id);
      if (mArticlesTopScrollBarBackButton != null) {
         id = R.id.m_articles_top_scroll_bar_close_button;
         Button mArticlesTopScrollBarCloseButton = (Button)ViewBindings.findChildViewById(rootView, id);
         if (mArticlesTopScrollBarCloseButton != null) {
            id = R.id.m_articles_top_scroll_bar_share_article_button;
            ImageButton mArticlesTopScrollBarShareArticleButton = (ImageButton)ViewBindings.findChildViewById(rootView, id);
            if (mArticlesTopScrollBarShareArticleButton != null) {
               id = R.id.m_articles_top_scroll_bar_title;
               TextView mArticlesTopScrollBarTitle = (TextView)ViewBindings.findChildViewById(rootView, id);
               if (mArticlesTopScrollBarTitle != null) {
                  return new MArticlesTopBarContentBinding((LinearLayout)rootView, mArticlesTopBarContainer, mArticlesTopScrollBarBackButton, mArticlesTopScrollBarCloseButton, mArticlesTopScrollBarShareArticleButton, mArticlesTopScrollBarTitle);
               }
            }
         }
      }

      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
   }

   public View getRoot_2() {
      return getRoot();
   }
}
