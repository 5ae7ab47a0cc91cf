/*
 * Hex conversion between byte arrays and strings, plus AES-CBC decryption of a byte array with a
 * hex-encoded key and IV.
 */
package fi.selbenix.maggio.reader.util;

import fi.selbenix.common.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StringUtils
{
    private StringUtils() {
    }

    public static String byteArrayToHexString(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++) {
            // Masking before the shift avoids sign extension; {0x0A, (byte)0xFF} becomes "0aff",
            // high nibble first.
            hex[i * 2] = nibbleToHex((bytes[i] & 0xf0) >> 4);
            hex[i * 2 + 1] = nibbleToHex(bytes[i] & 0xf);
        }

        return new String(hex);
    }

    public static byte[] decryptBytes(byte[] encryptedData, String key, String iv) {
        try {
            byte[] keyBytes = hexStringToByteArray(key);
            byte[] ivBytes = hexStringToByteArray(iv);

            SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");

            // With no padding the input must be a whole number of 16-byte blocks, the IV 16 bytes
            // and the key 16, 24 or 32 bytes; otherwise the exception leads to a null return.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(ivBytes));

            byte[] decryptedBytes = new byte[encryptedData.length + cipher.getBlockSize()];
            while (cipher.getOutputSize(encryptedData.length) > decryptedBytes.length) {
                decryptedBytes = new byte[cipher.getOutputSize(encryptedData.length)];
            }

            int ciphertextLength = cipher.update(encryptedData, 0, encryptedData.length, decryptedBytes);
            byte[] lastBytes = cipher.doFinal();

            byte[] result;
            // The buffer starts one block larger than the input and is returned as is only when
            // update and doFinal fill it exactly; otherwise the parts are copied into a trimmed
            // array, so 32 input bytes in a 48-byte buffer give 32 bytes.
            if (decryptedBytes.length == ciphertextLength + lastBytes.length) {
                result = decryptedBytes;
            } else {
                result = new byte[ciphertextLength + lastBytes.length];
                System.arraycopy(decryptedBytes, 0, result, 0, ciphertextLength);
                System.arraycopy(lastBytes, 0, result, ciphertextLength, lastBytes.length);
            }

            return result;
        } catch (Exception ex) {
            Log.error("Crypto failed: " + ex.getMessage());
            return null;
        }
    }

    public static char nibbleToHex(int nibble) {
        if (nibble < 0 || nibble > 0xff) {
            throw new IllegalArgumentException("Invalid value '" + nibble + "'");
        }

        // 0 to 9 map to digits and 10 to 15 to lowercase a to f.
        return (char) (nibble < 10 ? '0' + nibble : 'a' + nibble - 10);
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Each pair of characters forms one byte, first character high; the string must have even
        // length, since an odd one makes charAt throw.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
