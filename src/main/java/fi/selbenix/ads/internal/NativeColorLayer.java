/*
 * A view filled with one solid background colour, used as a content layer that holds nothing to
 * release.
 */
package fi.selbenix.ads.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

@SuppressLint("ViewConstructor")
class NativeColorLayer extends View implements NativeContentLayer {
    public NativeColorLayer(Context context, int color) {
        super(context);
        setBackgroundColor(color);
    }

    /**
     * Only a background colour is held, so there is nothing to free.
     */
    @Override
    public void dispose() {
    }
}
