package fi.selbenix.maggio.library.ui.config;

import fi.selbenix.common.appconfig.ColorGroup;
import fi.selbenix.maggio.library.ui.TopBarButtonId;

/**
 * One top bar button: its id, icon asset name and colors.
 */
public interface TopBarButton {
	public TopBarButtonId getId();

	public String getIconAsset();

	public ColorGroup getColorGroup();
}
