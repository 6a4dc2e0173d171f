package fi.selbenix.maggio.library.assetpacks;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;

import java.io.File;

/**
 * The files of a downloaded asset pack: images, fonts and HTML that the app config names. Images
 * may come in scale variants, "name@2x.png" being twice the size of "name.png".
 */
public final class AssetPack {
    private static final String[] FONT_EXTENSIONS = {"", ".ttf", ".otf"};

    @Nullable
    private final String assetsDir;
    @Nullable
    private final DisplayMetrics drawableTargetDensity;
    private final float displayDpiScale;

    public AssetPack(@Nullable String assetsDir, @Nullable DisplayMetrics drawableTargetDensity, float displayDpiScale) {
        this.assetsDir = assetsDir;
        this.drawableTargetDensity = drawableTargetDensity;
        this.displayDpiScale = displayDpiScale;
    }

    /** A pack with no files, for when none has been downloaded. */
    public static AssetPack noAssetPack() {
        return new AssetPack(null, null, 1f);
    }

    @Nullable
    public String getAssetsDir() {
        return assetsDir;
    }

    /** The file of that name in the pack, or null when the pack has none. */
    @Nullable
    public File getFile(@Nullable String name) {
        if (assetsDir == null || name == null || name.isEmpty()) {
            return null;
        }
        File file = new File(assetsDir, name);
        // A name that leads out of the pack's folder ("../") names no file of the pack.
        return file.isFile() && file.toPath().normalize().startsWith(new File(assetsDir).toPath().normalize()) ? file : null;
    }

    @Nullable
    public String getFilePath(@Nullable String name) {
        File file = getFile(name);
        return file != null ? file.getPath() : null;
    }

    /** A font by its name, with or without its .ttf or .otf ending. */
    @Nullable
    public File fontFile(@Nullable String name) {
        for (String extension : FONT_EXTENSIONS) {
            File file = getFile(name == null ? null : name + extension);
            if (file != null) {
                return file;
            }
        }
        return null;
    }

    /**
     * An image by its file name or by its name without ".png". The variant nearest above the
     * display's scale is preferred, and it is scaled to the display's density.
     */
    @Nullable
    public Drawable getDrawable(@Nullable String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        File file = getFile(name);
        int scale = 1;
        if (file == null) {
            String base = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
            for (int s = Math.max(1, (int) Math.ceil(displayDpiScale)); s >= 1 && file == null; s--) {
                file = getFile(s == 1 ? base + ".png" : base + "@" + s + "x.png");
                scale = s;
            }
            if (file == null) {
                return null;
            }
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            return null;
        }
        bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT * scale);
        BitmapDrawable drawable = new BitmapDrawable((Resources) null, bitmap);
        if (drawableTargetDensity != null) {
            drawable.setTargetDensity(drawableTargetDensity);
        }
        return drawable;
    }
}
