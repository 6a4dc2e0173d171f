/*
 * Builds an index of the regular files in a tar archive, which may be AES-CBC encrypted. For each
 * file it records the header offset, the size and the IV needed to decrypt from that offset. scan
 * reads the archive in order through stream, which decrypts when both a key and an IV are given.
 * It computes the offsets itself and reads each next IV straight from the raw file with
 * readByteRange. The returned map keeps archive order.
 */
package fi.selbenix.editions.reader.loading;

import fi.selbenix.common.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * To use streaming decryption, each file in the archive must be encrypted independently.
 * The IVs are rolling:
 *
 *   - an initial IV is used for the first file in the archive
 *   - each file is encrypted with the last 16 bytes of the previous block as the IV
 */
public final class TarIndexKt {
    /**
     * The AES block size in bytes, which is also the length of a CBC IV.
     */
    private static final int IV_SIZE = 16;
    /**
     * Tar headers take one 512-byte block, and file content is padded to a multiple of it.
     */
    private static final int TAR_HEADER_SIZE = 512;

    /**
     * The file is closed in the finally block even when seek or read throws.
     */
    private static byte[] readByteRange(String path, long start, int length) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "r");
        byte[] result = null;

        try {
            result = new byte[length];
            file.seek(start);
            file.read(result, 0, length);
        } finally {
            file.close();
        }

        return result;
    }

    /**
     * Returns null, after logging, if an error occurs while walking the entries; errors while
     * opening the streams or reading the first header are rethrown unchecked.
     */
    static final Map<String, TarIndex.Entry> scan(File file, byte[] key, byte[] initialIV) {
        try (FileInputStream rawStream = new FileInputStream(file);
             InputStream cipherStream = stream(rawStream, key, initialIV);
             TarArchiveInputStream tarStream = new TarArchiveInputStream(cipherStream)) {

            // A repeated name replaces the earlier value but keeps its first place in the
            // iteration order.
            Map<String, TarIndex.Entry> entries = new LinkedHashMap<>();
            long position = 0;
            byte[] iv = initialIV;
            TarArchiveEntry entry = tarStream.getNextTarEntry();
            while (entry != null) {
                try {
                    // Directories get no map entry, but their header still advances the position
                    // below.
                    if (!entry.isDirectory()) {
                        entries.put(entry.getName(), new TarIndex.Entry(Objects.requireNonNull(entry.getName()), position, entry.getSize(), iv));
                    }
                    long headerSize = TAR_HEADER_SIZE;
                    long entrySize = entry.getSize();
                    // Example: a size of 1000 gives 512 + 1000 + (512 − 488) % 512 = 1536; a size
                    // of 1024 gives 512 + 1024 + 0 = 1536; a size of 0 gives just the 512-byte
                    // header.
                    long entryContentSize = headerSize + entrySize + (headerSize - (entrySize % headerSize)) % headerSize;
                    position += entryContentSize;
                    // In CBC the ciphertext block just before an offset is the IV that decrypts
                    // from that offset, so the last 16 raw bytes before the next header are read
                    // from disk, not from the decrypted stream; without encryption no IV is kept.
                    iv = initialIV != null ? readByteRange(file.getAbsolutePath(), position - IV_SIZE, IV_SIZE) : null;
                    entry = tarStream.getNextTarEntry();
                } catch (Exception e) {
                    Log.error(e);
                    return null;
                }
            }

            return entries;
        } catch (Exception e) {
            // Propagate the original exception unchanged
            throw TarIndexKt.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * The unchecked cast to a generic type lets a checked exception leave scan without a throws
     * clause; the RuntimeException return type only lets callers write throw in front of the call.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static final InputStream stream(FileInputStream rawStream, byte[] key, byte[] initialIV) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        CipherInputStream cipherStream = null;

        // Decryption is used only when both the key and the IV are non-null; otherwise the raw
        // bytes are read as a plain tar.
        if (key != null && initialIV != null) {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(initialIV);
            // With NoPadding, the decrypted stream is as long as the file, so offsets counted over
            // the decrypted tar are also offsets in the encrypted file.
            String algorithm = "AES/CBC/NoPadding";
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);

            cipherStream = new CipherInputStream(rawStream, cipher);
        }

        return (cipherStream != null) ? cipherStream : rawStream;
    }
}
