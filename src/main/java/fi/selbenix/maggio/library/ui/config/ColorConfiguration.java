/*
 * Maps the app's color settings in AppColorConfiguration onto the colors and drawables that
 * library screens ask for, and styles buttons from them. Most getters pass a ColorGroup straight
 * through. A few return fixed values, or build drawables using dimensions from Resources. Button
 * styling starts at setButtonSpecialStyle or setButtonStyleNormal. These go through a private
 * overload that picks the text and accent colors, then the public overload that builds a rounded
 * background, and end in a static helper that applies background, text color and typeface.
 */
package fi.selbenix.maggio.library.ui.config;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

import fi.selbenix.common.appconfig.ColorGroup;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration;

public class ColorConfiguration {
	private final Resources mResources;
	/**
	 * The getters read through this on every call rather than caching, so each result reflects the
	 * object's current values.
	 */
	private AppColorConfiguration mAppColorConfiguration;

	public ColorConfiguration(Resources resources, AppColorConfiguration appColorConfiguration)
	{
		mResources = resources;
		mAppColorConfiguration = appColorConfiguration;
	}

	public ColorGroup getColorAccent()
	{
		return mAppColorConfiguration.getLibraryTintColor();
	}

	public ColorGroup getColorTabBarBackground()
	{
		return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarBackgroundColor();
	}

	public ColorGroup getColorTabBarIndicator()
	{
		return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarSelectionViewColor();
	}

	public ColorGroup getColorTabBarNonSelectedTitles()
	{
		return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarUnselectedItemTitleColor();
	}

	public ColorGroup getColorTabBarSelectedTitle()
	{
		return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarSelectedItemTitleColor();
	}

	/**
	 * Returns a new, fully transparent group on each call, independent of the app configuration.
	 */
	public ColorGroup getLatestIssueBackground()
	{
		return new ColorGroup(Color.TRANSPARENT, Color.TRANSPARENT);
	}

	public ColorGroup getLibraryBackgroundColor()
	{
		return mAppColorConfiguration.getLibraryBackgroundColor();
	}

	public Drawable getMainLatestIssuesBackground()
	{
		// The drawable depends on the array length. Two or more colors give a top-to-bottom
		// gradient with card-radius corners. One color gives a plain ColorDrawable with no
		// rounding. An empty array gives a transparent drawable. For example, {red, blue} yields a
		// rounded gradient and {red} a square solid fill.
		int[] gradientColors = mAppColorConfiguration.getMainIssuesBackgroundGradientColors();
		if  (gradientColors.length > 1) { // Need at least 2 colors for gradient drawable
			GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
			gradientDrawable.setCornerRadius(mResources.getDimension(R.dimen.m_card_background_radius));
			return gradientDrawable;
		}

		if (gradientColors.length > 0) {
			return new ColorDrawable(gradientColors[0]);
		}

		return new ColorDrawable(Color.TRANSPARENT);
	}

	public ColorGroup getMainLatestIssuesIssueTitleColor()
	{
		return mAppColorConfiguration.getThumbnailTitleColor();
	}

	public ColorGroup getMainLatestIssuesSolidBackgroundColor()
	{
		return mAppColorConfiguration.getMainIssuesBackgroundColor();
	}

	public Drawable getSecondaryLatestIssuesBackground(Context context)
	{
		// The ColorGroup is resolved to a single int with the given context before it is wrapped,
		// so the drawable keeps that color even if the theme changes later.
		return new ColorDrawable(getSecondaryLatestIssuesSolidBackgroundColor().colorForCurrentTheme(context));
	}

	public ColorGroup getSecondaryLatestIssuesIssueTitleColor()
	{
		return mAppColorConfiguration.getThumbnailTitleColor();
	}

	public ColorGroup getSecondaryLatestIssuesSolidBackgroundColor()
	{
		return mAppColorConfiguration.getSecondaryIssuesBackgroundColor();
	}

	public ColorGroup getLatestIssuesNewsTitleColor()
	{
		return mAppColorConfiguration.getNewsTitleColor();
	}

	public ColorGroup getSecondaryLatestIssuesTitleColor()
	{
		return mAppColorConfiguration.getSecondaryIssuesTitleColor();
	}

	public ColorGroup getSelectionViewBackgroundColor()
	{
		return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarSelectionViewBackgroundColor();
	}

	public ColorGroup getSpreadSelectionFrameColor()
	{
		return mAppColorConfiguration.getReaderColorConfiguration().getActiveSpreadTintColor();
	}

	/**
	 * @return {@link ColorGroup} for primary button text color
	 */
	public ColorGroup getPrimaryButtonTextColor()
	{
		return mAppColorConfiguration.getPrimaryButtonTextColor();
	}

	/**
	 * @return {@link ColorGroup} for primary button disabled text color
	 */
	public ColorGroup getPrimaryButtonDisabledTextColor()
	{
		return mAppColorConfiguration.getPrimaryButtonDisabledTextColor();
	}

	/**
	 * @return {@link ColorGroup} for primary button tint color
	 */
	public ColorGroup getPrimaryButtonTintColor()
	{
		return mAppColorConfiguration.getPrimaryButtonTintColor();
	}

	/**
	 * @return {@link ColorGroup} for primary button background color
	 */
	public ColorGroup getPrimaryButtonBackgroundColor()
	{
		return mAppColorConfiguration.getPrimaryButtonBackgroundColor();
	}

	/**
	 * @return {@link ColorGroup} for primary color
	 */
	public ColorGroup getColorPrimary()
	{
		// Reads the same source as getColorTabBarBackground, so the primary color and the tab bar
		// background always match.
		return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarBackgroundColor();
	}

	/**
	 * @return {@link ColorGroup} for primary dark color
	 */
	public ColorGroup getColorPrimaryDark()
	{
		return new ColorGroup(Color.BLACK, Color.BLACK);
	}

	/**
	 * A button counts as solid when its background group is not equal to the transparent group
	 * under ColorGroup.equals. UiConfiguration.getButtonStyle turns this into fill or border
	 * style.
	 */
	public boolean normalButtonIsSolid()
	{
		return !mAppColorConfiguration.getPrimaryButtonBackgroundColor().equals(ColorGroup.Companion.getTransparent());
	}

	public boolean specialButtonIsSolid()
	{
		return !mAppColorConfiguration.getPurchaseButtonBackgroundColor().equals(ColorGroup.Companion.getTransparent());
	}

	public void setButtonStyle(Button button, @UiConfiguration.ButtonsStyle int buttonStyle, int foregroundColor, int backgroundColor)
	{
		// Every value other than BUTTON_STYLE_BORDER is treated as fill. In border style,
		// backgroundColor becomes the stroke color over a transparent fill, with the stroke width
		// taken from resources. In fill style it becomes the fill, and the stroke is zero-width
		// and transparent.
		boolean isFillStyle = buttonStyle != UiConfiguration.BUTTON_STYLE_BORDER;
		int fillColor = isFillStyle ? backgroundColor : Color.TRANSPARENT;
		float strokeWidth = isFillStyle ? 0 : mResources.getDimension(R.dimen.m_button_stroke_width);
		int strokeColor = isFillStyle ? Color.TRANSPARENT : backgroundColor;

		Drawable background = createButtonBackground(mResources.getDimension(R.dimen.m_button_corner_radius), fillColor, strokeWidth, strokeColor);
		setButtonStyle(button, background, foregroundColor);
		// Clearing the state list animator removes any elevation animation the theme attaches to
		// pressed states, so the button stays flat over its custom background.
		button.setStateListAnimator(null);
	}

	private void setButtonStyle(Button button, int buttonStyle, boolean isForPurchaseButton)
	{
		// The text color comes from the purchase or the primary settings, depending on
		// isForPurchaseButton. The accent passed on is the tint color in border style and the
		// background color otherwise. Each color is resolved with the button's own context.
		setButtonStyle(
				button,
				buttonStyle,
				isForPurchaseButton ? mAppColorConfiguration.getPurchaseButtonTextColor().colorForCurrentTheme(button.getContext()) : getPrimaryButtonTextColor().colorForCurrentTheme(button.getContext()),
				buttonStyle == UiConfiguration.BUTTON_STYLE_BORDER
						? (isForPurchaseButton ? mAppColorConfiguration.getPurchaseButtonTintColor().colorForCurrentTheme(button.getContext()) : getPrimaryButtonTintColor().colorForCurrentTheme(button.getContext()))
						: (isForPurchaseButton ? mAppColorConfiguration.getPurchaseButtonBackgroundColor().colorForCurrentTheme(button.getContext()) : getPrimaryButtonBackgroundColor().colorForCurrentTheme(button.getContext()))
		);
	}

	public void setButtonSpecialStyle(Button button, @UiConfiguration.ButtonsStyle int buttonStyle)
	{
		setButtonStyle(button, buttonStyle, true);
	}

	public void setButtonStyleNormal(Button button, @UiConfiguration.ButtonsStyle int buttonStyle)
	{
		setButtonStyle(button, buttonStyle, false);
	}

	/**
	 * This is the shared last step of every styling path. The typeface is reset to the default, so
	 * a font from the button's theme does not carry over.
	 */
	private static void setButtonStyle(Button button, Drawable background, int textColor)
	{
		button.setBackground(background);
		button.setTextColor(textColor);
		button.setTypeface(Typeface.DEFAULT);
		// Setting transformation method to null prevents converting letters to uppercase by default
		button.setTransformationMethod(null);
	}

	private static Drawable createButtonBackground(float radius, int fillColor, float strokeWidth, int strokeColor)
	{
		final GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(fillColor);
		drawable.setCornerRadius(radius);
		// The stroke width is truncated to whole pixels, so 1.5 px becomes 1.
		drawable.setStroke((int) strokeWidth, strokeColor);
		return drawable;
	}
}
