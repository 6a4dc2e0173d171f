/*
 * An image layer built from a file through BaseImageLayer that can also be used wherever a
 * NativeLinkLayer is expected.
 */
package fi.selbenix.ads.internal;

import android.annotation.SuppressLint;
import android.content.Context;

import fi.selbenix.ads.NativeLinkLayer;

import java.io.File;

@SuppressLint("ViewConstructor")
public final class NativeImageLinkLayer extends BaseImageLayer implements NativeLinkLayer {
    public NativeImageLinkLayer(Context context, File imagePath) {
        super(context, imagePath);
    }
}
