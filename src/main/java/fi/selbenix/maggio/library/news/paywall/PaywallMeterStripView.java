/*
 * Horizontal strip that shows a paywall meter text next to a get-access button, built by inflating
 * a layout into itself. The constructor paints the root background with borderColor. It colours
 * the separator, the text and the button label with textColor and underlines the button label.
 * Callers then set both texts and the click handler through accessors that pass straight through
 * to the inflated child views.
 */
package fi.selbenix.maggio.library.news.paywall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

/**
 * There is no standard (Context, AttributeSet) constructor, so this view cannot be inflated from
 * XML; the lint warning for that is suppressed.
 */
@SuppressLint("ViewConstructor")
public final class PaywallMeterStripView extends LinearLayout {
    public static final int $stable = 8;
    private final Button getAccessButton;
    private final TextView textView;

    public PaywallMeterStripView(Context context, int borderColor, int textColor) {
        super(context);
        // Inflating with this as the root attaches the layout under this LinearLayout, so the
        // findViewById calls below search that tree.
        inflate(getContext(), R.layout.m_paywall_meter_strip, this);
        LinearLayout rootView = (LinearLayout) findViewById(R.id.m_paywall_meter_strip);
        View findViewById = findViewById(R.id.m_paywall_meter_strip_text);
        this.textView = (TextView) findViewById;
        View findViewById2 = findViewById(R.id.m_paywall_meter_strip_button);
        this.getAccessButton = (Button) findViewById2;
        View findViewById3 = findViewById(R.id.m_paywall_meter_separator);
        findViewById3.setBackgroundColor(textColor);
        rootView.setBackgroundColor(borderColor);
        this.textView.setTextColor(textColor);
        this.getAccessButton.setTextColor(textColor);
        Button button = this.getAccessButton;
        // Underline the button text
        button.setPaintFlags(button.getPaintFlags() | 8);
    }

    public final CharSequence getText() {
        return this.textView.getText();
    }

    public final CharSequence getGetAccessText() {
        return this.getAccessButton.getText();
    }

    public final void setText(CharSequence text) {
        this.textView.setText(text);
    }

    public final void setGetAccessText(CharSequence text) {
        this.getAccessButton.setText(text);
    }

    public final void setOnGetAccessClickListener(View.OnClickListener listener) {
        this.getAccessButton.setOnClickListener(listener);
    }
}
