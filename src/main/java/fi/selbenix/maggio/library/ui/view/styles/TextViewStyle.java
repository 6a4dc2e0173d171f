/*
 * Holds the settings for styling a text view: a size in SP, a color group and a factory that makes
 * the typeface. The color is looked up again on every call, so it follows the current theme. The
 * typeface is built at most once, on the first call to getTypeface.
 */
package fi.selbenix.maggio.library.ui.view.styles;

import android.content.Context;
import android.graphics.Typeface;

import fi.selbenix.common.appconfig.ColorGroup;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public final class TextViewStyle {
    public static final int $stable = 8;
    private final ColorGroup color;
    private final Function0<? extends Typeface> typefaceFactory;
    /**
     * Kotlin's default lazy is synchronized, so threads that read it at the same time share one
     * invocation of the factory.
     */
    private final Lazy typefaceLazy;
    private final float textSizeSP;

    public TextViewStyle(Function0<? extends Typeface> typefaceFactory, float textSizeSP, ColorGroup color) {
        this.typefaceFactory = typefaceFactory;
        this.textSizeSP = textSizeSP;
        this.color = color;
        // The typeface is created on first use only.
        this.typefaceLazy = LazyKt.lazy(() -> typefaceLazy$lambda$0(this));
    }

    private static final Typeface typefaceLazy$lambda$0(TextViewStyle textViewStyle) {
        return textViewStyle.typefaceFactory.invoke();
    }

    /**
     * The result depends on the theme of the given context, so callers should not cache it across
     * theme changes.
     */
    public final int color(Context context) {
        return this.color.colorForCurrentTheme(context);
    }

    public final ColorGroup getColor() {
        return this.color;
    }

    public final float getTextSizeSP() {
        return this.textSizeSP;
    }

    public final Typeface getTypeface() {
        return (Typeface) this.typefaceLazy.getValue();
    }

    /**
     * Calling the returned factory directly builds a new typeface and skips the cached one.
     */
    public final Function0<? extends Typeface> getTypefaceFactory() {
        return this.typefaceFactory;
    }
}
