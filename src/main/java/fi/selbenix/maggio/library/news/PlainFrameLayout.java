/*
 * FrameLayout with only the one-argument constructor, so it can be created from code but not
 * inflated from XML.
 */
package fi.selbenix.maggio.library.news;

import android.content.Context;
import android.widget.FrameLayout;

import org.jetbrains.annotations.NotNull;

public final class PlainFrameLayout extends FrameLayout {
    public static final int $stable = 8;

    public PlainFrameLayout(@NotNull Context context) {
        super(context);
    }
}
