/*
 * An image view that decodes an image file on a background executor and shows it, optionally
 * showing only in one orientation. The constructor caps the decode size from the display, sets fit
 * or crop scaling and can start loading at once. loadImage(), unloadImage() and dispose() manage
 * the bitmap through the mImageLoaded and mDisposed flags. The load runs loadBitmap() on the
 * executor and passes its result to onBitmapLoaded(). getImageRect() and onSizeChanged() use the
 * view size to place the image and hide it in the wrong orientation.
 */
package fi.selbenix.ads.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.BitmapUtils;
import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.util.concurrent.Executor;

import kotlin.Unit;

@SuppressLint("ViewConstructor")
class NativeImageLayer extends AppCompatImageView implements NativeContentLayer {
    /**
     * Size given by the caller for the image; getImageRect() uses it instead of the decoded
     * bitmap's size.
     */
    private final IntSize mImageSize;
    private boolean mDisposed;
    private final Executor mExecutor;
    private final String mImagePath;
    private boolean mImageLoaded;
    private final IntSize mMaxImageSize;
    private final int mRequiredOrientation;

    public NativeImageLayer(Context context, String imagePath, @NativeContentLayer.ScaleType int scaleType, @NativeContentLayer.Orientation int requiredOrientation, Executor executor, IntSize imageSize, boolean loadImage) {
        super(context);
        this.mRequiredOrientation = requiredOrientation;
        this.mImagePath = imagePath;
        this.mExecutor = executor;
        this.mImageSize = imageSize;
        IntSize displaySize = Helpers.getDisplayResolution(context);
        int i = Math.min(displaySize.width, displaySize.height);
        int l = Math.max(displaySize.width, displaySize.height);
        // The cap follows the orientation: on a 1080x2340 display, portrait (1) gives 1080x2340,
        // landscape (2) gives 2340x1080, and any other value gives 1080x1080.
        if (requiredOrientation != 1) {
            if (requiredOrientation != 2) {
                this.mMaxImageSize = new IntSize(i, i);
            } else {
                this.mMaxImageSize = new IntSize(l, i);
            }
        } else {
            this.mMaxImageSize = new IntSize(i, l);
        }
        setAdjustViewBounds(true);
        // 1 is ASPECT_FILL and is cropped to fill the view; every other value fits the whole image
        // inside it.
        if (scaleType == 1) {
            setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        if (loadImage) {
            loadImage(imagePath, executor);
        }
    }

    public void loadImage() {
        if (this.mImageLoaded) {
            Log.verbose("Image has been loaded.");
            return;
        }
        loadImage(this.mImagePath, this.mExecutor);
    }

    private void loadImage(final String imagePath, Executor executor) {
        // Set before the task starts, so a second loadImage() while decoding is pending is skipped
        // rather than starting another decode.
        this.mImageLoaded = true;
        Log.verbose("Loading image: " + imagePath);
        LegacyAsyncTask.asyncTask(() -> loadBitmap(imagePath), bitmap -> onBitmapLoaded((Bitmap) bitmap), executor);
    }

    // Runs in the background; decodes the image scaled down to the maximum size.
    private Bitmap loadBitmap(String imagePath) {
        // Checked on the background thread so a layer disposed before its task starts skips
        // decoding altogether.
        if (this.mDisposed) {
            Log.verbose("Image loading cancelled.");
            return null;
        }
        File imageFile = new File(imagePath);
        if (imageFile.exists()) {
            return BitmapUtils.decodeSampledBitmapFromFile(imageFile, this.mMaxImageSize.width, this.mMaxImageSize.height);
        }
        Log.error("Image file does not exist: " + imagePath);
        return null;
    }

    private Unit onBitmapLoaded(Bitmap bitmap) {
        // Checked again on delivery because dispose() may have run while decoding.
        if (this.mDisposed) {
            Log.verbose("Image loading cancelled.");
            return null;
        }
        if (bitmap != null) {
            Log.verbose("Image loaded.");
            setImageBitmap(bitmap);
        } else {
            Log.error("Image loading failed.");
        }
        return null;
    }

    public void unloadImage() {
        // Clearing mImageLoaded lets a later loadImage() decode the file again.
        if (!this.mImageLoaded) {
            return;
        }
        setImageDrawable(null);
        this.mImageLoaded = false;
    }

    @Override
    public void dispose() {
        setImageDrawable(null);
        // Pending loads see this flag and drop their result instead of setting a bitmap.
        this.mDisposed = true;
    }

    /**
     * Returns where an image of mImageSize would sit if scaled to fit the view and centred: for a
     * 1000x500 view and a 400x100 image, ratio 4 beats 2, height becomes 250 and the rect is
     * (0,125,1000,375).
     */
    public Rect getImageRect() {
        IntSize imageSize = getImageSize();
        if (imageSize == null) {
            return null;
        }
        int width = getWidth();
        int height = getHeight();
        int left = 0;
        int top = 0;
        int right = width;
        int bottom = height;
        float viewRatio = (float) width / height;
        float imageRatio = (float) imageSize.width / imageSize.height;
        if (imageRatio > viewRatio) {
            int newHeight = (int) (width / imageRatio);
            top = (height - newHeight) / 2;
            bottom = top + newHeight;
        } else {
            int newWidth = (int) (height * imageRatio);
            left = (width - newWidth) / 2;
            right = left + newWidth;
        }
        return new Rect(left, top, right, bottom);
    }

    public IntSize getImageSize() {
        return this.mImageSize;
    }

    public boolean isVisible() {
        // A small threshold rather than zero, so near-zero alpha also counts as hidden.
        return getAlpha() > 0.001f;
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // 0 is BOTH, so the layer is never hidden for orientation.
        if (this.mRequiredOrientation == 0) {
            return;
        }
        // Despite its name this is a match flag: width > height counts as landscape (2), square or
        // taller counts as portrait (1), and it is 1 when that equals the required orientation.
        int currentOrientation = (width > height ? 2 : 1) == this.mRequiredOrientation ? 1 : 0;
        if (currentOrientation != 0) {
            setAlpha(1.0f);
        } else {
            setAlpha(0.0f);
        }
    }
}
