package fi.selbenix.maggionative;

import android.graphics.Bitmap;

import fi.selbenix.editions.reader.rendering.MDFPageRenderer;

import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Binds MDFPageRenderer's JNI methods to the stand-in of the native library (stubs:
 * fi.selbenix.maggionative.MaggioNative). Named with IssueRenderingLifecycle and
 * ExtendedFormatsBitmapUtils in robolectric.properties; there System.loadLibrary does nothing.
 */
@Implements(MDFPageRenderer.class)
public class ShadowMDFPageRenderer {
    @Implementation
    protected static boolean renderPage(Bitmap bitmap, InputStream mdfData, InputStream bitmapStoreData, InputStream bitmapCollectionData, String storeIdentifier, int width, int height, int enumBitmapConfig, boolean islandsforall) {
        return MaggioNative.renderPage(bitmap, mdfData, width, height);
    }

    @Implementation
    protected static boolean renderTiledPage(Bitmap[] bitmaps, InputStream mdfData, InputStream bitmapStoreData, InputStream bitmapCollectionData, String storeIdentifier, int width, int height, int enumBitmapConfig, int tileCount, boolean islandsforall) {
        return MaggioNative.renderTiledPage(bitmaps, mdfData, width, height, tileCount);
    }
}
