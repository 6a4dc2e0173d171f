/*
 * Static helpers for dp and pixel conversion, display metrics, hashing, gzip, Java serialization
 * and file I/O. The file methods build on one another: loadJsonObject reads through
 * loadStringFromDisk and loadBytesFromDisk, copyFile pairs loadBytesFromDisk with saveBytesToDisk,
 * and copyDirectory, deleteDirectory and getFolderSize recurse into each child directory. Callers
 * learn of I/O failures through null or false returns. sha256Hash is the exception and throws
 * instead. The class keeps no state between calls.
 */
package fi.selbenix.common;

import android.content.Context;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

/** File, display and encoding helpers shared by the app's parts. Failures are logged, not thrown. */
public final class Helpers {
    private Helpers() {
    }

    /**
     * Multiplies by the display's density factor without rounding; for example, 16 dp at density
     * 2.625 gives 42.0 px.
     */
    public static float convertDpToPixels(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float convertDpToPixels(Context context, int dp) {
        return convertDpToPixels(context, (float) dp);
    }

    /**
     * Inverse of convertDpToPixels: 42 px at density 2.625 gives 16.0 dp.
     */
    public static float convertPixelsToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static float convertPixelsToDp(Context context, int px) {
        return convertPixelsToDp(context, (float) px);
    }

    /** The screen's size in pixels. */
    public static IntSize getDisplayResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new IntSize(metrics.widthPixels, metrics.heightPixels);
    }

    /** The display density rounded up: 1 for mdpi, 2 for xhdpi, 3 for 2.625. */
    public static int getDisplayDpiScaleCeiled(Context context) {
        return (int) Math.ceil(context.getResources().getDisplayMetrics().density);
    }

    public static int clamp(int value, int min, int max) {
        // When min exceeds max, min wins: clamp(5, 10, 0) is max(10, min(0, 5)) = 10. Otherwise
        // clamp(15, 0, 10) gives 10.
        return Math.max(min, Math.min(max, value));
    }

    /** Seconds since the epoch. */
    public static long getDateAsSeconds() {
        // Integer division truncates, so 1999 ms gives 1.
        return System.currentTimeMillis() / 1000;
    }

    public static String sha256Hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            // SHA-256 yields 32 bytes, so the lowercase hex result is always 64 characters.
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // For a Byte argument, %x prints the unsigned value, so -1 becomes ff rather than
                // a sign-extended int.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen. It is
            // rethrown unchecked instead of being logged.
            throw new IllegalStateException(e);
        }
    }

    public static byte[] getGzippedBytes(byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Leaving the try closes the gzip stream, which writes its trailer. toByteArray must come
        // after the close to get a complete stream.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(bytes);
        } catch (IOException e) {
            Log.error(e);
        }
        return out.toByteArray();
    }

    /** Java serialization of a Serializable value, or null when it cannot be written. */
    public static byte[] serialize(Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A value that is not Serializable raises NotSerializableException, which is an
        // IOException, so it also gives null.
        try (ObjectOutputStream objects = new ObjectOutputStream(out)) {
            objects.writeObject(value);
        } catch (IOException e) {
            Log.error(e);
            return null;
        }
        return out.toByteArray();
    }

    public static Object deserialize(byte[] bytes) {
        // Both corrupt bytes and data naming a class the app does not have give null.
        try (ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return objects.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Log.error(e);
            return null;
        }
    }

    public static byte[] loadBytesFromDisk(File file) {
        // A missing or unreadable file ends here as a logged warning and null, not as an error.
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        } catch (IOException e) {
            Log.warn(e);
            return null;
        }
    }

    public static String loadStringFromDisk(File file) {
        byte[] bytes = loadBytesFromDisk(file);
        return bytes != null ? new String(bytes, StandardCharsets.UTF_8) : null;
    }

    public static JSONObject loadJsonObject(File file) {
        String text = loadStringFromDisk(file);
        // Null here covers both a missing file and a read failure. Only malformed JSON below is
        // logged as an error.
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            Log.error(e);
            return null;
        }
    }

    public static String loadRawStringResource(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.error(e);
            return null;
        }
    }

    /** Writes the bytes through a temporary file, so a reader never sees half of them. */
    public static boolean saveBytesToDisk(File file, byte[] bytes) {
        File parent = file.getParentFile();
        // exists() is checked first because mkdirs() returns false for a directory that already
        // exists.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.error("Could not create directory " + parent);
            return false;
        }
        // The temp file sits beside the target, for example data.json.tmp next to data.json, so
        // the final rename stays within one directory.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(bytes);
        } catch (IOException e) {
            Log.error(e);
            // Removes the partly written temp file.
            temp.delete();
            return false;
        }
        // The save counts as done only if the rename succeeds.
        return temp.renameTo(file);
    }

    public static boolean saveStringToDisk(File file, String text) {
        return saveBytesToDisk(file, text.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean copyFile(File source, File destination) {
        byte[] bytes = loadBytesFromDisk(source);
        // The && short-circuits, so an unreadable source leaves the destination untouched.
        return bytes != null && saveBytesToDisk(destination, bytes);
    }

    public static boolean copyDirectory(File source, File destination) {
        // An existing destination is merged into: same-named files are replaced through
        // saveBytesToDisk, and other entries stay.
        if (!destination.exists() && !destination.mkdirs()) {
            return false;
        }
        File[] children = source.listFiles();
        // listFiles() returns null when source is not a directory or cannot be read.
        if (children == null) {
            return false;
        }
        for (File child : children) {
            File target = new File(destination, child.getName());
            boolean copied = child.isDirectory() ? copyDirectory(child, target) : copyFile(child, target);
            // Stops at the first failure, and entries copied before it are kept.
            if (!copied) {
                return false;
            }
        }
        return true;
    }

    /** Deletes the directory and all it holds. A missing directory counts as deleted. */
    public static boolean deleteDirectory(File directory) {
        if (!directory.exists()) {
            return true;
        }
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // The recursive result is ignored. A subdirectory left behind shows up instead
                    // as a failed final delete, since File.delete removes only empty directories.
                    deleteDirectory(child);
                } else if (!child.delete()) {
                    Log.warn("Could not delete " + child);
                }
            }
        }
        return directory.delete();
    }

    /**
     * Moves the directory under tempParent at once, so its old path is free, then deletes it on
     * the executor.
     */
    public static void deleteDirectoryInBackground(File directory, File tempParent, Executor executor) {
        // The mkdirs result is unchecked. If the rename below fails, toDelete falls back to the
        // original path, which is then deleted in place.
        tempParent.mkdirs();
        // The nanoTime suffix keeps repeated moves of same-named directories apart; for example,
        // cache becomes cache-123456789.
        File moved = new File(tempParent, directory.getName() + "-" + System.nanoTime());
        File toDelete = directory.renameTo(moved) ? moved : directory;
        executor.execute(() -> deleteDirectory(toDelete));
    }

    public static long getFolderSize(File directory) {
        long size = 0;
        File[] children = directory.listFiles();
        // A plain file or an unreadable directory counts as 0, not its length.
        if (children == null) {
            return 0;
        }
        for (File child : children) {
            // Directories themselves add nothing; only file lengths are summed.
            size += child.isDirectory() ? getFolderSize(child) : child.length();
        }
        return size;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read() may fill only part of the buffer, so exactly n bytes are copied on each pass
        // until it returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
