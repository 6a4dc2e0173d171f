/*
 * Wraps a javax.crypto AES/CBC Cipher as a streaming DataProcessor. The key and IV hex strings are
 * converted to bytes and the cipher is initialized once in the constructor. Callers feed chunks
 * through process, then call processFinal once to flush the remaining bytes and handle the
 * padding. If initialization throws, mCipher is null and both methods return null.
 */
package fi.selbenix.editions.reader.loading;

import android.os.SystemClock;

import fi.selbenix.common.Log;
import fi.selbenix.editions.reader.util.StringUtils;

import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptorDataProcessor extends DataProcessor {
    
    private Cipher mCipher;
    
    /**
     * A reused output buffer that process returns directly. Its contents are overwritten on the
     * next call, so the caller must consume the bytes first.
     */
    private byte[] mOutBuffer;

    private String mKey;
    private String mIv;

    /**
     * Bytes and milliseconds accumulated for the speed log. Both reset to zero after each report.
     */
    private long mDecryptedBytes;

    private long mDecryptionTime;

    private CryptorDataProcessor(int cipherMode, String iv, String key, String aesMode, String transformation) {
        super();

        mKey = key;
        mIv = iv;

        byte[] rawKey = StringUtils.hexStringToByteArray(key);
        byte[] rawIv = StringUtils.hexStringToByteArray(iv);
        try {
            SecretKeySpec keySpec = new SecretKeySpec(rawKey, aesMode);
            mCipher = Cipher.getInstance(transformation);
            mCipher.init(cipherMode, keySpec, new IvParameterSpec(rawIv));

            // Sized for update output from inputs of up to 8192 bytes plus one block. With AES's
            // 16-byte block this is 8208 bytes.
            mOutBuffer = new byte[8192 + mCipher.getBlockSize()];
        } catch (Exception e) {
            Log.error("Crypto failed: " + e.getMessage());
            Log.error(e);
            mCipher = null;
        }
    }

    public static DataProcessor newAESNoPaddingDecryptor(String iv, String key) {
        return new CryptorDataProcessor(Cipher.DECRYPT_MODE, iv, key, "AES", "AES/CBC/NoPadding");
    }

    public static DataProcessor newAESPKCS5PaddingDecryptor(String iv, String key) {
        return new CryptorDataProcessor(Cipher.DECRYPT_MODE, iv, key, "AES", "AES/CBC/PKCS5Padding");
    }

    public static DataProcessor newAESPKCS5PaddingEncryptor(String iv, String key) {
        return new CryptorDataProcessor(Cipher.ENCRYPT_MODE, iv, key, "AES", "AES/CBC/PKCS5Padding");
    }

    @Override
    public String getIv() {
        return mIv;
    }

    @Override
    public String getKey() {
        return mKey;
    }

    /**
     * Writes the update output into mOutBuffer and reports offset 0 and the output length in the
     * two-element array. The output length can be smaller than inLength, because CBC holds back
     * incomplete blocks until more input arrives or doFinal runs.
     */
    @Override
    public byte[] process(byte[] inBuffer, int inOffset, int inLength, int[] outProcessedOffsetAndLength) {
        if (mCipher == null) {
            return null;
        }

        if (outProcessedOffsetAndLength == null || outProcessedOffsetAndLength.length != 2) {
            throw new IllegalArgumentException("outProcessedOffsetAndLength must be int[] array with length of 2.");
        }

        long start = SystemClock.elapsedRealtime();
        int outputLength;
        // Grows the buffer whenever getOutputSize for this input exceeds it, so update cannot run
        // out of room for a larger chunk.
        if (mCipher.getOutputSize(inLength) > mOutBuffer.length) {
            mOutBuffer = new byte[mCipher.getOutputSize(inLength)];
        }
        try {
            outputLength = mCipher.update(inBuffer, inOffset, inLength, mOutBuffer);
            outProcessedOffsetAndLength[0] = 0;
            outProcessedOffsetAndLength[1] = outputLength;
        } catch (ShortBufferException e) {
            Log.error(e);
            return null;
        }

        // Speed is measured only at debug log levels and is reported every megabyte or more. For
        // example, 1048576 bytes in 500 ms logs 1048576/1024/0.5 = 2048.00 KB/sec.
        if (Log.level >= 5) {
            long end = SystemClock.elapsedRealtime();
            mDecryptedBytes += outputLength;
            mDecryptionTime += end - start;
            if (mDecryptionTime > 0 && mDecryptedBytes > 0 && mDecryptedBytes >= 1024 * 1024) {
                Log.debug(String.format(Locale.US, "Decryption speed: %.2f KB/sec", (double) mDecryptedBytes / 1024.0 / ((double) mDecryptionTime / 1000.0)));
                mDecryptionTime = mDecryptedBytes = 0;
            }
        }

        return mOutBuffer;
    }

    @Override
    public byte[] processFinal() {
        if (mCipher == null) {
            return null;
        }
        try {
            return mCipher.doFinal();
        } catch (GeneralSecurityException e) {
            Log.error(e);
            return null;
        }
    }

}
