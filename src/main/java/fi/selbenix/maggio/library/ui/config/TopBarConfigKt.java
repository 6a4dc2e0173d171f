/*
 * Derives the top bar buttons for the front section from which sub-configs are present.
 */
package fi.selbenix.maggio.library.ui.config;

import fi.selbenix.maggio.library.ui.TopBarButtonId;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.EmptyList;

public final class TopBarConfigKt {
	/**
	 * A null config yields an empty list. Otherwise Search comes before Settings, and each is
	 * added only when its config is non-null.
	 */
	public static final List<TopBarButtonId> frontSectionButtons(TopBarConfig topBarConfig) {
		if (topBarConfig == null) {
			return EmptyList.INSTANCE;
		}
		ArrayList topBarButtonsIds = new ArrayList();

		if (topBarConfig.getSearchConfig() != null) {
			topBarButtonsIds.add(TopBarButtonId.Search.INSTANCE);
		}
		if (topBarConfig.getSettingsConfig() != null) {
			topBarButtonsIds.add(TopBarButtonId.Settings.INSTANCE);
		}

		return topBarButtonsIds;
	}
}
