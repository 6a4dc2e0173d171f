/*
 * Wraps a single TextView, which the constructor creates and adds as the only child, so callers
 * style and set text through getLabel.
 */
package fi.selbenix.maggio.library.news;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class LabelWrapper extends FrameLayout {
    private final TextView label;

    public LabelWrapper(Context context) {
        super(context);
        TextView textView = new TextView(context);
        addView(textView);
        this.label = textView;
    }

    public final TextView getLabel() {
        return this.label;
    }
}
