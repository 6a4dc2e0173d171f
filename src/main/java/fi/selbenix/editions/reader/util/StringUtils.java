/*
 * Converts between bytes and lowercase hex strings and decrypts data with AES in CBC mode. The key
 * and IV are given as hex; no padding is removed from the output.
 */
package fi.selbenix.editions.reader.util;

import fi.selbenix.common.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StringUtils {

    private StringUtils() {
        // prevent instantiation
    }

    public static String byteArrayToHexString(byte[] bytes) {
        char[] hexBytes = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; ++i) {
            // The high nibble comes first, so byte 0x3F becomes "3f"; masking with 0xF0 before
            // shifting keeps negative bytes in range.
            hexBytes[(i * 2)] = nibbleToHex((bytes[i] & 0xF0) >> 4);
            hexBytes[(i * 2) + 1] = nibbleToHex(bytes[i] & 0x0F);
        }

        String result = new String(hexBytes);
        return result;
    }

    public static char nibbleToHex(int nibble) {
        if (nibble < 0 || nibble > 255)
            throw new IllegalArgumentException("Invalid value '" + nibble + "'");

        // Values 0-9 map to '0'-'9' and 10-15 to 'a'-'f'.
        return (char) (nibble < 10 ? nibble + '0' : nibble + 'a' - 10);
    }
    /**
     * Reads two characters per byte, high digit first, so "3f" gives 0x3F; an odd-length string
     * makes charAt(i+1) throw.
     */
    public static byte [] hexStringToByteArray(String arg) {
        int len = arg.length();
        byte [] a = new byte [len/2];
        for (int i = 0; i < len; i += 2) {
            a[i/2] = (byte) ((Character.digit(arg.charAt(i), 16) << 4)
                                 + Character.digit(arg.charAt(i+1), 16));
        }
        return a;
    }
    /**
     * Returns null after logging on any exception, including bad key or IV lengths.
     */
    public static byte[] decryptBytes(byte[] encrypted, String keyHex, String ivHex) {
        byte[] decrypted;

        try {
            byte[] key = StringUtils.hexStringToByteArray(keyHex);
            byte[] iv = StringUtils.hexStringToByteArray(ivHex);
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            // NoPadding needs input whose length is a multiple of the 16-byte block, and the
            // output keeps that same length.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

            decrypted = new byte[encrypted.length + cipher.getBlockSize()];


            // Grows the buffer until it holds the cipher's reported output size.
            while(cipher.getOutputSize(encrypted.length) > decrypted.length) {
              decrypted = new byte[cipher.getOutputSize(encrypted.length)];
            }
            int l = cipher.update(encrypted, 0, encrypted.length, decrypted);
            byte[] finalBuf = cipher.doFinal();
            // When update plus doFinal did not fill the buffer exactly, the two parts are copied
            // into an array of the exact length.
            if (decrypted.length != l + finalBuf.length) {
                byte[] r = new byte[l + finalBuf.length];
                System.arraycopy(decrypted, 0, r, 0, l);
                System.arraycopy(finalBuf, 0, r, l, finalBuf.length);
                decrypted = r;
            }
            return decrypted;
        } catch (Exception e) {
            Log.error("Crypto failed: " + e.getMessage());
        }
        return null;
    }
}
