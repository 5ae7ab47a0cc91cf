/*
 * Close and abort helpers for cleanup paths that log failures instead of throwing checked
 * exceptions.
 */
package fi.selbenix.maggio.reader.util;

import androidx.core.util.AtomicFile;

import fi.selbenix.common.Log;

import java.io.Closeable;
import java.io.FileOutputStream;

public class IOUtils
{
    private IOUtils() {
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException ex) {
                Log.error("unexpected error from close", ex);
                // Runtime exceptions are logged and rethrown; only checked exceptions are
                // swallowed.
                throw ex;
            } catch (Exception ex) {
                Log.warn("exception during close", ex);
            }
        }
    }

    public static void failSilently(AtomicFile atomicFile, FileOutputStream out) {
        if (atomicFile != null) {
            try {
                // Discards the temporary write; a null atomicFile does nothing and any exception
                // is only logged.
                atomicFile.failWrite(out);
            } catch (Exception ex) {
                Log.warn("exception during failWrite", ex);
            }
        }
    }
}
