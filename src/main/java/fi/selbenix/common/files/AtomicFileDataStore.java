package fi.selbenix.common.files;

import android.util.AtomicFile;

import androidx.annotation.Nullable;

import fi.selbenix.common.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stores one string in a file. A write replaces the whole content at once: a reader sees either
 * the old or the new data, even after a crash during the write.
 */
public class AtomicFileDataStore {

    private final AtomicFile mFile;

    public AtomicFileDataStore(File file) {
        mFile = new AtomicFile(file);
    }

    /**
     * The stored string, or null when nothing has been stored or it cannot be read.
     */
    @Nullable
    public synchronized String read() {
        try {
            return new String(mFile.readFully(), StandardCharsets.UTF_8);
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            Log.error(e);
            return null;
        }
    }

    public synchronized boolean write(String data) {
        FileOutputStream out = null;
        try {
            out = mFile.startWrite();
            out.write(data.getBytes(StandardCharsets.UTF_8));
            mFile.finishWrite(out);
            return true;
        } catch (IOException e) {
            Log.error(e);
            if (out != null) {
                mFile.failWrite(out);
            }
            return false;
        }
    }
}
