/*
 * Bundles a context, the color configuration and the app UI settings, and derives the button style
 * and a pixel indicator height from them.
 */
package fi.selbenix.maggio.library.ui.config;

import android.content.Context;

import androidx.annotation.IntDef;

import fi.selbenix.common.Helpers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UiConfiguration {
	/**
	 * This IntDef has source retention, so lint checks the two constants at build time only; at
	 * runtime any int is accepted.
	 */
	@IntDef({BUTTON_STYLE_BORDER, BUTTON_STYLE_FILL})
	@Retention(RetentionPolicy.SOURCE)
	public @interface ButtonsStyle {
	}

	public static final int BUTTON_STYLE_BORDER = 0;
	public static final int BUTTON_STYLE_FILL = 1;

	private final Context mContext;

	private final ColorConfiguration mColorConfiguration;
	private final AppUiConfiguration mAppUiConfiguration;

	public UiConfiguration(Context context, ColorConfiguration colorConfiguration, AppUiConfiguration appUiConfiguration)
	{
		mContext = context;
		mColorConfiguration = colorConfiguration;
		mAppUiConfiguration = appUiConfiguration;
	}

	public AppUiConfiguration getAppUiConfiguration()
	{
		return mAppUiConfiguration;
	}

	@ButtonsStyle
	public int getButtonStyle(boolean isForSpecialButton)
	{
		// Returns fill when the relevant button background is not transparent, and border
		// otherwise. Special buttons are judged by the purchase colors, normal ones by the primary
		// colors.
		return isForSpecialButton
				? (mColorConfiguration.specialButtonIsSolid() ? BUTTON_STYLE_FILL : BUTTON_STYLE_BORDER)
				: (mColorConfiguration.normalButtonIsSolid() ? BUTTON_STYLE_FILL : BUTTON_STYLE_BORDER);
	}

	public ColorConfiguration getColorsConfiguration()
	{
		return mColorConfiguration;
	}

	public float getTabBarSelectedIndicatorHeight()
	{
		// Converts the configured dp height to pixels using the stored context.
		return Helpers.convertDpToPixels(mContext, mAppUiConfiguration.getTabBarSelectedIndicatorHeightDP());
	}
}
