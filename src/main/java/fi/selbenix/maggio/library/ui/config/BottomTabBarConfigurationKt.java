/*
 * Holds fallback styling values for the tab bar and a helper that gives every text view under a
 * view one typeface and size. The ColorGroup constants are package-visible, so other classes in
 * this package can use them.
 */
package fi.selbenix.maggio.library.ui.config;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.selbenix.common.appconfig.ColorGroup;

public final class BottomTabBarConfigurationKt {
	private static final float DEFAULT_FONT_SIZE = 11f;
	private static final boolean DEFAULT_HIDE_TITLES = false;

	static final ColorGroup DEFAULT_ACTIVE_COLOR = new ColorGroup(0xff3399ff);
	static final ColorGroup DEFAULT_INACTIVE_COLOR = new ColorGroup(0xff999999);
	static final ColorGroup DEFAULT_SEPARATOR_COLOR = new ColorGroup(0xffdfebf9);
	static final ColorGroup DEFAULT_BACKGROUND_COLOR = ColorGroup.Companion.getDefaultBackground();

	/**
	 * Recurses depth-first through each ViewGroup and styles every TextView leaf, including
	 * subclasses such as Button. fontSize is applied in scaled pixels, so 11 follows the user's
	 * text-size setting.
	 */
	static final void setTabBarFont(View view, Typeface typeface, float fontSize) {
		if (view instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) view;
			int childCount = parent.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = parent.getChildAt(i);
				setTabBarFont(child, typeface, fontSize);
			}
		} else if (view instanceof TextView) {
			TextView textView = (TextView) view;
			textView.setTypeface(typeface);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		}
	}
}
