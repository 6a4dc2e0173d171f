/*
 * A plain image layer built from a file through BaseImageLayer, with nothing added.
 */
package fi.selbenix.ads.internal;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.File;

@SuppressLint("ViewConstructor")
public final class NativeSmallImageLayer extends BaseImageLayer {
    public NativeSmallImageLayer(Context context, File imagePath) {
        super(context, imagePath);
    }
}
