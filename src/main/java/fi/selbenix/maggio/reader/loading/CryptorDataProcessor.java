/*
 * Wraps a javax.crypto Cipher in the DataProcessor interface so AES-CBC data can be decrypted or
 * encrypted chunk by chunk. The constructor decodes the hex key and IV and initialises the cipher;
 * the static factories pick the mode and padding. Callers feed chunks through process and then
 * call processFinal once to flush the last block. If cipher setup fails, mCipher is null and both
 * methods return null.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.SystemClock;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.util.StringUtils;

import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptorDataProcessor extends DataProcessor {
    private Cipher mCipher;
    /**
     * The same array is returned from every process call and overwritten by the next one, so
     * callers must consume the output before passing in another chunk.
     */
    private byte[] mOutBuffer;

    private long mDecryptedBytes;
    private long mDecryptionTime;

    private CryptorDataProcessor(int opmode, String ivHex, String key, String keyAlgorithm, String transformation) {
        byte[] keyBytes = StringUtils.hexStringToByteArray(key);
        byte[] iv = StringUtils.hexStringToByteArray(ivHex);

        try {
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, keyAlgorithm);
            mCipher = Cipher.getInstance(transformation);
            mCipher.init(opmode, keySpec, new IvParameterSpec(iv));
            // Sized for an 8192-byte input chunk plus one cipher block; for AES that is 8192 + 16
            // = 8208 bytes.
            mOutBuffer = new byte[8192 + mCipher.getBlockSize()];
        } catch (Exception e) {
            Log.error("Crypto failed: " + e.getMessage());
            Log.error(e);
            mCipher = null;
        }
    }

    /**
     * Decrypted or encrypted bytes are written from index 0 of the returned buffer, and their
     * count goes into outProcessedOffsetAndLength[1]; with CBC some bytes may be held back until
     * later calls or processFinal.
     */
    @Override
    public byte[] process(byte[] data, int offset, int count, int[] outProcessedOffsetAndLength) {
        if (mCipher == null) {
            return null;
        }

        if (outProcessedOffsetAndLength == null || outProcessedOffsetAndLength.length != 2) {
            throw new IllegalArgumentException("outProcessedOffsetAndLength must be int[] array with length of 2.");
        }

        long startTime = SystemClock.elapsedRealtime();

        // Sanity check for decryptors.
        if (mCipher.getOutputSize(count) > mOutBuffer.length) {
            // The buffer only grows, never shrinks, so one large chunk keeps a larger buffer for
            // later calls.
            mOutBuffer = new byte[mCipher.getOutputSize(count)];
        }

        int decryptedCount = 0;
        try {
            decryptedCount += mCipher.update(data, offset, count, mOutBuffer);
            // The actual decrypted data is from index 0.
            outProcessedOffsetAndLength[0] = 0;
            outProcessedOffsetAndLength[1] = decryptedCount;
        } catch (ShortBufferException e) {
            Log.error(e);
            return null;
        }

        if (Log.level >= 5) {
            long endTime = SystemClock.elapsedRealtime();
            mDecryptedBytes += decryptedCount;
            mDecryptionTime += (endTime - startTime);
            // Timing is only gathered at log level 5 or above and reported once at least 1 MiB has
            // gone through; for example 1048576 bytes in 2000 ms gives 1024 KB / 2 s = 512.00
            // KB/sec, after which both totals reset.
            if (mDecryptionTime > 0 && mDecryptedBytes > 0 && mDecryptedBytes >= 1024 * 1024) {
                double speed = ((double)mDecryptedBytes / 1024) / ((double)mDecryptionTime / 1000);
                Log.debug(String.format(Locale.US, "Decryption speed: %.2f KB/sec", speed));
                mDecryptedBytes = 0;
                mDecryptionTime = 0;
            }
        }

        return mOutBuffer;
    }

    /**
     * Returns the remaining output the cipher held back; with PKCS5 padding this is where
     * decryption strips the padding and encryption adds it, and a padding error gives null.
     */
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

    /**
     * With no padding, the total input must be a multiple of the 16-byte AES block, otherwise
     * doFinal fails and processFinal returns null.
     */
    public static DataProcessor newAESNoPaddingDecryptor(String iv, String key) {
        return new CryptorDataProcessor(Cipher.DECRYPT_MODE, iv, key, "AES", "AES/CBC/NoPadding");
    }

    public static DataProcessor newAESPKCS5PaddingDecryptor(String iv, String key) {
        return new CryptorDataProcessor(Cipher.DECRYPT_MODE, iv, key, "AES", "AES/CBC/PKCS5Padding");
    }

    public static DataProcessor newAESPKCS5PaddingEncryptor(String iv, String key) {
        return new CryptorDataProcessor(Cipher.ENCRYPT_MODE, iv, key, "AES", "AES/CBC/PKCS5Padding");
    }
}
