package fi.selbenix.maggio.library.ui.view.styles;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Holds a url for a text range but neither handles clicks nor restyles the text, so getUrl is the
 * only way the url is read back.
 */
public final class CustomClickableSpan extends ClickableSpan {
    public static final int $stable = 8;
    private final String url;

    public CustomClickableSpan(String url) {
        this.url = url;
    }

    public final String getUrl() {
        return this.url;
    }

    @Override // android.text.style.ClickableSpan
    public void onClick(View view) {
        // The span itself does not react to clicks.
    }

    @Override // android.text.style.ClickableSpan, android.text.style.CharacterStyle
    public void updateDrawState(TextPaint textPaint) {
        // Leaves the paint unchanged so the link keeps the surrounding text style.
    }
}
