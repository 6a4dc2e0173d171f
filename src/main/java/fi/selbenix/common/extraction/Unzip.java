/*
 * Adapts java.util.zip to the Extractor's stream and entry types. getCompressedStream wraps the
 * input in a ZipInputStream, and getNextEntry moves that stream to each entry in turn and wraps
 * it. read then returns only the current entry's bytes until it reports -1.
 */
package fi.selbenix.common.extraction;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts zip archives.
 */
public class Unzip extends Extractor {

    private static final class ZipCompressedEntry extends CompressedEntry {
        private final ZipEntry mEntry;

        ZipCompressedEntry(ZipEntry entry) {
            mEntry = entry;
        }

        @Override
        public String getRelativePath() {
            return mEntry.getName();
        }

        /**
         * -1 when the archive does not record the size before the data.
         */
        @Override
        public long getSize() {
            return mEntry.getSize();
        }

        @Override
        public boolean isDirectory() {
            return mEntry.isDirectory();
        }
    }

    private static final class ZipCompressedInputStream extends CompressedInputStream {
        private final ZipInputStream mZipInputStream;

        ZipCompressedInputStream(InputStream in) {
            // The ZipInputStream reads from the same stream that is handed to the base class.
            super(in);
            mZipInputStream = new ZipInputStream(in);
        }

        @Override
        public CompressedEntry getNextEntry() throws IOException {
            // Null after the last entry; each call skips whatever is left of the current entry.
            ZipEntry entry = mZipInputStream.getNextEntry();
            return entry != null ? new ZipCompressedEntry(entry) : null;
        }

        @Override
        public int read(byte[] outBuffer, int offset, int count) throws IOException {
            return mZipInputStream.read(outBuffer, offset, count);
        }

        @Override
        public void close() throws IOException {
            // Closing the ZipInputStream also closes the stream passed in.
            mZipInputStream.close();
        }
    }

    @Override
    public CompressedInputStream getCompressedStream(InputStream in) {
        return new ZipCompressedInputStream(in);
    }
}
