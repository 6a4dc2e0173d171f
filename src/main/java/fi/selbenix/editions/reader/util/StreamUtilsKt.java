/*
 * Reads an InputStream to its end into one byte array. Data is read into chunks of up to 8192
 * bytes, and each chunk is filled until it is full or read returns no bytes. The first chunk is
 * kept alone; later chunks are collected in a list and concatenated at the end. The total size is
 * checked against MAX_BUFFER_SIZE.
 */
package fi.selbenix.editions.reader.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

public final class StreamUtilsKt {
    /**
     * Upper bound on the total number of bytes; exceeding it raises OutOfMemoryError instead of
     * overflowing nread.
     */
    private static final int MAX_BUFFER_SIZE = 2147483639;

    public static final byte[] richie_readAllBytes(InputStream inputStream) throws IOException {
        // Counts down from Integer.MAX_VALUE, so the inner read size and the outer loop are both
        // bounded by the total already read.
        int remaining = Integer.MAX_VALUE;

        byte[] buf = null;
        List<byte[]> bufs = null;
        int nread = 0;
        int n;

        do {
            int bufCapacity = 8192;
            if (remaining <= 8192) {
                bufCapacity = remaining;
            }
            byte[] chunk = new byte[bufCapacity];
            int chunkRead = 0;

            // Fill the chunk until it is full or the stream has no more data
            while (true) {
                int toRead = bufCapacity - chunkRead;
                if (toRead > remaining) {
                    toRead = remaining;
                }

                n = inputStream.read(chunk, chunkRead, toRead);
                // A result of 0 or -1 ends filling this chunk, but only -1 leaves n negative and
                // ends the outer loop.
                if (n <= 0) {
                    break;
                }

                chunkRead += n;
                remaining -= n;
            }

            if (chunkRead > 0) {
                if (MAX_BUFFER_SIZE - nread < chunkRead) {
                    throw new OutOfMemoryError("Required array size too large");
                }

                // A short final chunk is trimmed so the stored parts hold no unused space.
                if (chunkRead < bufCapacity) {
                    chunk = ArraysKt.copyOfRange(chunk, 0, chunkRead);
                }

                nread += chunkRead;
                if (buf == null) {
                    buf = chunk;
                } else {
                    if (bufs == null) {
                        // The list is seeded with the first chunk so all parts are joined in read
                        // order.
                        bufs = CollectionsKt.mutableListOf(new byte[][]{buf});
                    }
                    bufs.add(chunk);
                }
            }
        } while (n >= 0 && remaining > 0);

        if (bufs == null) {
            if (buf == null) {
                return new byte[0];
            }
            // With a single chunk the array is returned without copying when it was filled
            // exactly. For 10000 bytes, a full 8192 chunk and a trimmed 1808 chunk are joined into
            // 10000 bytes.
            if (buf.length == nread) {
                return buf;
            }
            return Arrays.copyOf(buf, nread);
        }

        byte[] result = new byte[nread];
        int k = 0;
        int left = nread;
        Iterator<byte[]> iterator = bufs.iterator();

        while (iterator.hasNext()) {
            byte[] part = iterator.next();
            int count = Math.min(part.length, left);
            ArraysKt.copyInto(part, result, k, 0, count);
            k += count;
            left -= count;
        }

        return result;
    }
}
