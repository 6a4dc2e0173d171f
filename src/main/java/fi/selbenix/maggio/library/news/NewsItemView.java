/*
 * FrameLayout cell with reuse identifier "newsitem"; prepareForReuse does nothing, so a reused
 * view keeps its children and state.
 */
package fi.selbenix.maggio.library.news;

import android.content.Context;
import android.widget.FrameLayout;

import org.jetbrains.annotations.NotNull;

public final class NewsItemView extends FrameLayout implements ReusableObject {
    public static final int $stable = 8;

    public NewsItemView(@NotNull Context context) {
        super(context);
    }

    @Override
    @NotNull
    public String getReuseIdentifier() {
        return "newsitem";
    }

    @Override
    public void prepareForReuse() {
    }
}
