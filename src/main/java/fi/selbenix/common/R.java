package fi.selbenix.common;

import androidx.annotation.BoolRes;
import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;

public final class R {
	private R() {}

	public static final class string {
		private string() {}

		@StringRes public static int ui_app_update_snackbar_button = 2131886465;
		@StringRes public static int ui_app_update_snackbar_title = 2131886466;
		@StringRes public static int richiecommon_device_type = 2131886444;
		@StringRes public static int richie_http_event_device_type = 2131886441;
		@StringRes public static int ui_richie_no_internet_connection = 2131886546;
	}

	public static final class color {
		private color() {}

		@ColorRes public static int richieCommonAppUpdateButtonColor = 2131100695;
		@ColorRes public static int richieCommonCustomTabSecondaryToolbarColor = 2131100696;
		@ColorRes public static int richieCommonCustomTabToolbarColor = 2131100697;
	}

	public static final class bool {
		private bool() {}

		@BoolRes public static int richie_allow_dark_mode = 2131034127;
	}

	public static final class layout {
		private layout() {}

		@LayoutRes public static int richie_tab_fragment = 2131558585;
	}

	public static final class id {
		private id() {}

		@IdRes public static int tab_fragment_container = 2131362568;
	}

	public static final class dimen {
		private dimen() {}

		@DimenRes public static int richie_alert_font_size = 2131166345;
		@DimenRes public static int richie_alert_padding = 2131166346;
	}
}
