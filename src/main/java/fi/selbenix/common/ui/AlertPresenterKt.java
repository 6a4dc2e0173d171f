/*
 * Builds the title view for an alert dialog: a TextView whose padding, font size and colour come
 * from resources and from the dark mode setting.
 */
package fi.selbenix.common.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import fi.selbenix.common.R;
import fi.selbenix.common.utils.DarkModeKt;

public final class AlertPresenterKt {

    private static final String KEY_LAST_ALERT_IDENTIFIER = "lastAlertIdentifierKey";

    private static final int ALWAYS_SHOW_THRESHOLD = 300000;

    private static final String KEY_LAST_SHOWN_PREFIX = "lastshown";

    public static final View titleViewForAlert(final Context context, final String alertTitle) {
        TextView v = new TextView(context);
        v.setText(alertTitle);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.richie_alert_padding);
        // Padding is applied on the left, top and right; the bottom is 0, so the dialog body
        // follows the title directly.
        v.setPadding(padding, padding, padding, 0);
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches getDimension returning pixels, so
        // the size is not scaled a second time.
        v.setTextSize(0, context.getResources().getDimension(R.dimen.richie_alert_font_size));
        // White text in dark mode, black otherwise.
        v.setTextColor(DarkModeKt.isDarkModeEnabled(context) ? Color.WHITE : Color.BLACK);
        return v;
    }
}
