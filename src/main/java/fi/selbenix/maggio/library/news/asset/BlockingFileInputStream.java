/*
 * Provides an input stream whose data source is attached after creation, either as an in-memory
 * byte array or as a file on disk. Reads wait on a one-shot latch while no source exists, then
 * delegate to a buffered stream over whichever source was set most recently. If the wait ends
 * without a source, reads return -1 as end of stream. The closed flag lets a file attached after
 * close be closed straight away.
 */
package fi.selbenix.maggio.library.news.asset;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An input stream that blocks, for up to 60 seconds, until it has data to read.
 */
public final class BlockingFileInputStream extends InputStream {
    /**
     * Opened once, by bytesAreInMemory or fileIsOnDisk; later calls swap the stream, and
     * fileIsOnDisk closes the one it replaces.
     */
    @NonNull
    private final CountDownLatch latch = new CountDownLatch(1);

    /**
     * Set by close and read by fileIsOnDisk; both are synchronized, so the flag and the stream
     * swap are seen together.
     */
    private boolean closed;

    @Nullable
    private BufferedInputStream bufferedInputStream;

    @Override
    public int read() throws IOException {
        // Waits only while no source is attached; once one is set, reads go straight to it.
        if (bufferedInputStream == null) {
            try {
                latch.await(60, TimeUnit.SECONDS);
            } catch (final InterruptedException e) {
                // Interruption is passed on as the unchecked-thrown InterruptedException rather
                // than being wrapped.
                throw rethrowUnchecked(e);
            }
        }

        // After a timeout the source is still null, and the caller sees end of stream instead of
        // an error.
        if (bufferedInputStream != null) {
            return bufferedInputStream.read();
        } else {
            return -1;
        }
    }

    @Override
    public int read(final byte[] b) throws IOException {
        if (bufferedInputStream == null) {
            try {
                latch.await(60, TimeUnit.SECONDS);
            } catch (final InterruptedException e) {
                throw rethrowUnchecked(e);
            }
        }

        if (bufferedInputStream != null) {
            return bufferedInputStream.read(b);
        } else {
            return -1;
        }
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (bufferedInputStream == null) {
            try {
                latch.await(60, TimeUnit.SECONDS);
            } catch (final InterruptedException e) {
                throw rethrowUnchecked(e);
            }
        }

        if (bufferedInputStream != null) {
            return bufferedInputStream.read(b, off, len);
        } else {
            return -1;
        }
    }

    public void bytesAreInMemory(@NonNull final byte[] data) {
        final ByteArrayInputStream byteInputStream = new ByteArrayInputStream(data);

        bufferedInputStream = new BufferedInputStream(byteInputStream);

        // The latch opens only once, and later sources just replace the stream.
        if (latch.getCount() > 0) {
            latch.countDown();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // Closes only the source present now. A file attached after close is closed by fileIsOnDisk.
        super.close();
        closed = true;

        final BufferedInputStream fileInputStream = bufferedInputStream;
        if (fileInputStream != null) {
            fileInputStream.close();
        }
    }

    public synchronized void fileIsOnDisk(@NonNull final File file) {
        try {
            // The file stream is wrapped in Sentry's file instrumentation before buffering.
            final FileInputStream fum = SentryFileInputStream.Factory.create(new FileInputStream(file), file);
            // The new stream is installed before the old one is closed, so the replaced source is
            // released.
            final BufferedInputStream previous = bufferedInputStream;
            bufferedInputStream = new BufferedInputStream(fum);
            if (previous != null) {
                previous.close();
            }
            // When the stream was already closed, the new file is closed immediately, so later
            // reads on it throw an IOException for a closed stream.
            if (closed) {
                bufferedInputStream.close();
            }

            // The latch is released even for a closed stream, so waiting readers wake up.
            if (latch.getCount() > 0) {
                latch.countDown();
            }
        } catch (final IOException e) {
            // A missing file or a close failure reaches the caller as the original IOException,
            // thrown unchecked.
            throw rethrowUnchecked(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable throwable) throws T {
        // The cast to T is erased at runtime, so the original checked exception is thrown
        // unchanged. The RuntimeException return type lets callers write "throw" to satisfy flow
        // analysis.
        throw (T) throwable;
    }
}
