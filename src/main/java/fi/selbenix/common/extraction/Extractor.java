/*
 * Streams entries from an archive whose format a subclass decodes through getCompressedStream, and
 * hands them to a FileReceiver. extractInternal calls prepareReceiving once. It then calls
 * foundDirectory for each directory entry, and beginReceivingFile, takeEphemeralFileData and
 * endReceivingFile for each accepted file entry. The first false from any receiver method, or an
 * IOException, stops extraction with false. FileSystemFileReceiver writes each file to a temp file
 * beside its destination, renames it into place, and rejects paths that resolve outside the base
 * directory. An optional Listener is told of start, completion and each extracted file, and can
 * filter file entries.
 */
package fi.selbenix.common.extraction;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public abstract class Extractor {
    /**
     * 8 KiB, used both as the output stream's buffer size and as the chunk size when reading entry
     * data.
     */
    private static final int BUFFER_MAX = 8 * 1024;

    /**
     * Every method returns false to abort; extractInternal stops at the first false and reports
     * the whole extraction as failed.
     */
    public interface FileReceiver {
        // Notify that the given new non-directory file entry will begin to be received.
        boolean beginReceivingFile(String relativePath);

        // All file data for the previous file entry has been received.
        boolean endReceivingFile();

        // Notify that the given new directory entry has been found in the stream.
        boolean foundDirectory(String relativePath);

        // Called before the first call to beginReceivingFile or foundDirectory to allow the
        // receiver to prepare.
        boolean prepareReceiving();

        // Extracted data from the current file entry. Extracted data passed in this way is
        // ephemeral and can't be kept in memory after the method has returned.
        boolean takeEphemeralFileData(byte[] buf, int offset, int count);
    }

    /**
     * Between entries, mTempFile, mDestinationFile and mFileOutputStream are all null; during a
     * file entry all three are set. The assertions in each method check this.
     */
    public static class FileSystemFileReceiver implements FileReceiver {

        @Override
        public boolean prepareReceiving() {
            // A regular file at the base path cannot hold extracted entries, so extraction stops
            // before any entry is read.
            if (mDestinationBaseDir.exists() && mDestinationBaseDir.isFile()) {
                Log.error("Cannot extract to destination - path exists and is a file: " + mDestinationBaseDir);
                return false;
            }

            // Create destination path if it doesn't already exist
            if (!mDestinationBaseDir.exists() && !mDestinationBaseDir.mkdirs()) {
                Log.error("Couldn't create destination directory at " + mDestinationBaseDir);
                return false;
            }
            Log.debug("Extracting to " + mDestinationBaseDir);

            return true;
        }

        @Override
        public boolean beginReceivingFile(String relativePath) {
            // Start writing to a temp file next to the destination file.

            Assertions.assertTrue(mTempFile == null);
            Assertions.assertTrue(mDestinationFile == null);
            Assertions.assertTrue(mFileOutputStream == null);

            // Create the destination directory if it doesn't exist.
            mDestinationFile = new File(mDestinationBaseDir, relativePath);
            // The check runs before any directory is created, so an entry such as "../x" creates
            // nothing outside the base directory.
            if (!isInsideBaseDir(mDestinationFile)) {
                Log.error("Entry is outside the destination directory: " + relativePath);
                mDestinationFile = null;
                return false;
            }
            File destinationDirectory = mDestinationFile.getParentFile();

            if (!createDirectoriesIfNeeded(destinationDirectory)) {
                Log.error("Could not create directory: " + destinationDirectory.getAbsolutePath());
                return false;
            }

            // Create a temporary file we'll write to.
            try {
                // The temp file sits in the destination's own directory, so the later renameTo
                // stays within that directory. With a null suffix, createTempFile uses ".tmp".
                mTempFile = File.createTempFile(mDestinationFile.getName() + "-", null, destinationDirectory);
                // Writes go through Sentry's file instrumentation and an 8 KiB buffer.
                mFileOutputStream = new BufferedOutputStream(SentryFileOutputStream.Factory.create(new FileOutputStream(mTempFile), mTempFile), BUFFER_MAX);
            } catch (IOException e) {
                Log.error("Couldn't create temp file", e);
                return false;
            }

            return true;
        }

        @Override
        public boolean takeEphemeralFileData(byte[] byteBuffer, int offset, int count) {
            // The caller reuses the buffer, so its bytes are handed to the stream before this
            // returns.
            Assertions.assertTrue(mFileOutputStream != null);

            // Write data to file.
            try {
                //noinspection ConstantConditions
                mFileOutputStream.write(byteBuffer, offset, count);
            } catch (IOException e) {
                Log.error("Couldn't create write data to file", e);
                return false;
            }

            return true;
        }

        @Override
        public boolean endReceivingFile() {
            // Move the temp file to the final destination.
            Assertions.assertTrue(mFileOutputStream != null);
            Assertions.assertTrue(mDestinationFile != null);
            // Closing flushes the buffered bytes before the rename; closeQuietly swallows close
            // errors. The existing destination is then deleted so that the rename can replace an
            // earlier copy.
            IOUtils.closeQuietly(mFileOutputStream);
            //noinspection ResultOfMethodCallIgnored
            mDestinationFile.delete();
            // The fields are cleared before the rename, so the receiver is back in its
            // between-entries state even when the rename fails.
            File tempFileToRename = mTempFile;
            File doneFile = mDestinationFile;
            mTempFile = null;
            mDestinationFile = null;
            mFileOutputStream = null;

            if (tempFileToRename != null && !tempFileToRename.renameTo(doneFile)) {
                Log.error("failed to rename " + tempFileToRename + " -> " + doneFile + ", exiting extractInternal");
                return false;
            }

            return true;
        }

        @Override
        public boolean foundDirectory(String relativePath) {
            Assertions.assertTrue(mTempFile == null);
            Assertions.assertTrue(mDestinationFile == null);
            Assertions.assertTrue(mFileOutputStream == null);

            File directoryPath = new File(mDestinationBaseDir, relativePath);
            if (!isInsideBaseDir(directoryPath)) {
                Log.error("Entry is outside the destination directory: " + relativePath);
                return false;
            }
            // A directory that already exists counts as success.
            if (directoryPath.exists() || directoryPath.mkdirs()) {
                return true;
            }

            Log.error("Couldn't create destination directory for file: " + directoryPath);
            return false;
        }

        public FileSystemFileReceiver(File destinationBaseDir) {
            mDestinationBaseDir = destinationBaseDir;
        }

        private static boolean createDirectoriesIfNeeded(File directory) {
            return directory.exists() || directory.mkdirs();
        }

        // Closes and deletes a temp file left open by an entry that was not ended.
        private void discardOpenFile() {
            // Called from extractInternal's finally block. After a completed entry all fields are
            // already null, so this only acts when extraction stopped in the middle of a file.
            // closeQuietly ignores a null stream.
            IOUtils.closeQuietly(mFileOutputStream);
            if (mTempFile != null) {
                //noinspection ResultOfMethodCallIgnored
                mTempFile.delete();
            }
            mTempFile = null;
            mDestinationFile = null;
            mFileOutputStream = null;
        }

        // Rejects entry paths that resolve outside the destination directory (e.g. via "..").
        private boolean isInsideBaseDir(File file) {
            try {
                String basePath = mDestinationBaseDir.getCanonicalPath();
                String path = file.getCanonicalPath();
                // Appending the separator stops a sibling such as "/out2/x" from matching base
                // "/out", while the base path itself still counts as inside.
                return path.equals(basePath) || path.startsWith(basePath + File.separator);
            } catch (IOException e) {
                // A path that cannot be canonicalized is treated as outside the base directory.
                return false;
            }
        }

        final File mDestinationBaseDir;
        File mTempFile = null;
        File mDestinationFile = null;
        BufferedOutputStream mFileOutputStream = null;
    }

    public Extractor() {
        mListener = null;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Writes entries under the given directory through a FileSystemFileReceiver.
     */
    public boolean extract(InputStream in, File out) {
        return extract(in, new FileSystemFileReceiver(out));
    }

    /**
     * onStart and onComplete bracket every extraction, and onComplete receives the same result
     * that is returned, including failures.
     */
    public boolean extract(InputStream in, FileReceiver receiver) {
        notifyListenerOnStart();
        boolean success = extractInternal(in, receiver);
        notifyListenerOnComplete(this, success);
        return success;
    }

    /**
     * If the file cannot be opened, this returns false without calling any listener methods.
     */
    public boolean extract(File in, File out) {
        FileInputStream fs;
        try {
            fs = SentryFileInputStream.Factory.create(new FileInputStream(in), in);
        } catch (IOException e) {
            Log.error(e);
            return false;
        }

        return extract(fs, out);
    }

    public abstract static class CompressedEntry {
        // Return the directory-relative path name of this entry.
        public abstract String getRelativePath();

        // Return the size of this entry.
        public abstract long getSize();

        public abstract boolean isDirectory();

        /**
         * The name after the last File.separatorChar: "a/b/c.txt" gives "c.txt" where the
         * separator is '/', and a path without a separator is returned whole.
         */
        public String getFileName()  {
            String relativePath = getRelativePath();

            int index = relativePath.lastIndexOf(File.separatorChar);
            return index == -1
                ? relativePath
                : relativePath.substring(index + 1);

        }

    }

    public abstract static class CompressedInputStream implements Closeable {
        /**
         * The base constructor ignores the stream.
         */
        public CompressedInputStream(InputStream in) { }

        // Return the next entry in the serialized stream. Will return null if there are no more
        // entries to read.
        public abstract CompressedEntry getNextEntry() throws IOException;

        // Read decompressed data into outBuffer. Returns the number of bytes read, or -1 at the
        // end of the current entry.
        public abstract int read(byte[] outBuffer, int offset, int count) throws IOException;
        @Override
        public abstract void close() throws IOException;
    }

    /**
     * Subclasses wrap the raw stream in their format-specific decoder; extractInternal closes the
     * result when it finishes.
     */
    public abstract CompressedInputStream getCompressedStream(InputStream in);

    private void notifyListenerOnStart() {
        if (mListener != null) {
            mListener.onStart();
        }
    }

    private void notifyListenerOnExtractedFile(String name) {
        if (mListener != null) {
            mListener.onExtractedFile(name);
        }
    }

    private void notifyListenerOnComplete(Extractor obj, boolean success) {
        if (mListener != null) {
            mListener.onComplete(obj, success);
        }
    }

    /**
     * Without a listener, every file entry is extracted.
     */
    private boolean shouldExtractFileEntry(CompressedEntry fileEntry) {
        if (mListener != null) {
            return mListener.shouldExtractFile(fileEntry.getRelativePath(), fileEntry.getSize());
        }
        return true;
    }

    private boolean extractInternal(InputStream in, FileReceiver fileReceiver) {
        if (!fileReceiver.prepareReceiving()) {
            // The compressed stream has not been created yet, so the raw input is closed here
            // directly.
            IOUtils.closeQuietly(in);
            return false;
        }

        CompressedInputStream zin = getCompressedStream(in);

        try {
            while (true) {
                CompressedEntry entry = zin.getNextEntry();
                if (entry == null) {
                    Log.verbose("no more entries in stream");
                    break;
                }

                String name = entry.getRelativePath();

                // Directory entries bypass the listener filter and are always passed to the
                // receiver.
                if (entry.isDirectory()) {
                    if (!fileReceiver.foundDirectory(name)) {
                        return false;
                    }
                } else {
                    if (shouldExtractFileEntry(entry)) {
                        Log.debug("Extracting file '" + entry.getRelativePath() + "'.");

                        if (!fileReceiver.beginReceivingFile(name)) {
                            return false;
                        }

                        byte[] byteBuffer = new byte[BUFFER_MAX];
                        while (true) {
                            int bytes = zin.read(byteBuffer, 0, BUFFER_MAX);
                            // -1 marks the end of the current entry, not of the whole stream; the
                            // outer loop then asks for the next entry.
                            if (bytes == -1) {
                                break;
                            }

                            if (!fileReceiver.takeEphemeralFileData(byteBuffer, 0, bytes)) {
                                return false;
                            }
                        }

                        if (!fileReceiver.endReceivingFile()) {
                            return false;
                        }

                        // Reported only after endReceivingFile succeeds, so listeners hear only
                        // about files that were fully written.
                        notifyListenerOnExtractedFile(name);

                    } else {
                        Log.debug("Skipping file '" + entry.getRelativePath() + "'.");
                    }
                }
            }
        } catch (IOException e) {
            Log.error("Extract failed: " + e.getMessage(), e);
            return false;
        } finally {
            // This also runs on every early return, so the compressed stream is closed and a
            // partially written temp file is closed and deleted.
            IOUtils.closeQuietly(zin);
            if (fileReceiver instanceof FileSystemFileReceiver) {
                ((FileSystemFileReceiver) fileReceiver).discardOpenFile();
            }
        }

        return true;
    }

    private Listener mListener;

    /**
     * Every hook has a default: the notifications do nothing and shouldExtractFile accepts all
     * files, so a subclass overrides only what it needs.
     */
    public abstract static class Listener {

        public void onStart() { }
        public boolean shouldExtractFile(String filename, long size) { return true; }
        public void onExtractedFile(String filename) { }
        public void onComplete(Extractor obj, boolean success) { }

    }
}
