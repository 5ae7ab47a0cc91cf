package fi.selbenix.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import androidx.core.util.AtomicFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helpers {
    /**
     * Serialize an object to an array of bytes.
     */
    public static byte[] serialize(Object object) {
        // Any failure, including a member that is not Serializable, is logged and turned into
        // null, so callers must treat null as failure.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(object);
            // The ObjectOutputStream is never flushed or closed here, so the result depends on
            // writeObject having pushed its data into bos already.
            return bos.toByteArray();
        } catch(Exception e) {
            Log.debug(e.toString());
            return null;
        }
    }

    /**
     * Deserialize an object from an array of bytes.
     */
    public static Object deserialize(byte[] serialized) {
        // Returns null on any failure, including a null or corrupt array, a missing class or a
        // version mismatch; callers cannot tell these apart.
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(serialized);
            ObjectInput in = new ObjectInputStream(bis);
            return in.readObject();
        } catch(Exception e) {
            Log.debug(e.toString());
            return null;
        }
    }

    /**
     * Save bytes to the file system.
     */
    public static boolean saveBytesToDisk(File file, byte[] bytes) {
        // AtomicFile writes to a separate file and only replaces the target in finishWrite, so a
        // failed write leaves the previous contents in place.
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream stream = null;
        try {
            Log.verbose("Saving to " + file.getPath());
            stream = atomicFile.startWrite();
            stream.write(bytes);
            atomicFile.finishWrite(stream);
            return true;
        } catch (Exception e) {
            Log.error(e);
            try {
                // Rolls back the partial write; stream may still be null if startWrite threw, so
                // this call can itself fail and is guarded.
                atomicFile.failWrite(stream);
            } catch (Exception e1) {
                Log.error(e1);
            }
            return false;
        }
    }

    /**
     * Loads bytes previously saved on the disk.
     */
    public static byte[] loadBytesFromDisk(File file) {
        try {
            Log.verbose("Loading " + file.getPath());
            InputStream inputStream = null;
            try {
                inputStream = FileUtils.openInputStream(file);
                // Reads exactly file.length() bytes, so a file that changes size while being read
                // will fail or come back short.
                return org.apache.commons.io.IOUtils.toByteArray(inputStream, file.length());
            } finally {
                // Closes the stream on both success and failure; closeQuietly accepts null if
                // opening the file threw.
                org.apache.commons.io.IOUtils.closeQuietly(inputStream);
            }
        } catch (Exception e) {
            Log.debug(e);
            return null;
        }
    }

    /**
     * Copies the contents of a directory to another.
     */
    public static boolean copyDirectory(File srcDir, File dstDir) {
        try {
            Log.verbose("Copying directory " + srcDir.getPath() + " to " + dstDir.getPath());
            FileUtils.copyDirectory(srcDir, dstDir);
            return true;
        } catch (Exception e) {
            Log.error(e.toString());
            return false;
        }
    }

    /**
     * Deletes a directory recursively.
     */
    public static boolean deleteDirectory(File directory) {
        try {
            Log.verbose("Deleting directory " + directory.getPath() );
            FileUtils.deleteDirectory(directory);
            return true;
        } catch(Exception e) {
            Log.debug(e.toString());
            return false;
        }
    }

    /**
     * Starts an asynchronous/background task to delete specified directory.
     * The method itself returns immediately.
     */
    public static final void deleteDirectoryInBackground(final File dir, File tempDirParent, final Executor executor) {
        try {
            // Rename the directory so it's not to be found by using the original path or name.
            final File tempDest = File.createTempFile("directory", "", tempDirParent);
            tempDest.delete();
            // renameTo moves the directory out of its original path at once, so the path can be
            // reused before the slow delete ends; it fails across file systems or mounts.
            if (!dir.renameTo(tempDest)) {
                Log.error("Moving directory to temp location failed. Directory '" + dir.getAbsolutePath() +
                        "', temp location '" + tempDest.getAbsolutePath() + "'.");
                // Contents get deleted synchronously as a fallback.
                int tryCount = 3;
                // Fallback: deletes in place on the calling thread, so this path blocks; it tries
                // at most three times and gives up silently after that.
                for (int i = 0; i < tryCount; i++) {
                    if (deleteDirectory(dir)) {
                        break;
                    } else {
                        Log.error("Failed deleting directory '" + dir.getAbsolutePath() + "'.");
                    }
                }
                return;
            }

            // Delete contents asynchronously.
            executor.execute(new Runnable() {
                public void run() {
                    int tryCount = 3;
                    for (int i = 0; i < tryCount; i++) {
                        if (deleteDirectory(tempDest)) {
                            break;
                        } else {
                            Log.error("Failed deleting directory '" + tempDest + "'.");
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.error("Deleting directory failed.", e);
        }
    }

    /**
     * Copy a file. Directories are created if necessary.
     */
    public static boolean copyFile(File fileSource, File fileDest) {
        try {
            Log.verbose("Copying " + fileSource.getPath() + " to " + fileDest.getPath());
            FileUtils.copyFile(fileSource, fileDest);
            return true;
        } catch (Exception e) {
            Log.debug(e.toString());
            return false;
        }
    }

    /**
     * Read a string from the given file.
     */
    public static String loadStringFromDisk(File file) {
        try {
            Log.verbose("Loading " + file.getPath());
            return FileUtils.readFileToString(file);
        } catch (Exception e) {
            Log.debug(e.toString());
            return null;
        }
    }

    /**
     * Write a string to the given file.
     */
    public static boolean saveStringToDisk(File file, String string) {
        // getBytes() uses the platform default charset, while loadStringFromDisk reads through
        // FileUtils' default decoding; both sides must keep using the same charset.
        return saveBytesToDisk(file, string.getBytes());
    }

    /**
     * Loads a JSON array from the given file, or returns null if that fails.
     */
    public static JSONArray loadJsonArray(File file) {
        // The existence check only affects the warning text, because loadStringFromDisk also
        // returns null for a missing file.
        if (!file.exists()) {
            Log.warn("File does not exist: " + file);
            return null;
        }
        String json = loadStringFromDisk(file);
        if (json == null) {
            Log.warn("Could not load file: " + file);
            return null;
        }
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            Log.warn("Could not parse JSON from file: " + file);
            Log.warn(e);
            return null;
        }
    }

    /**
     * Loads a JSON object from the given file, or returns null if that fails.
     */
    public static JSONObject loadJsonObject(File file) {
        if (!file.exists()) {
            Log.warn("File does not exist: " + file);
            return null;
        }
        String json = loadStringFromDisk(file);
        if (json == null) {
            Log.warn("Could not load file: " + file);
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            Log.warn("Could not parse JSON from file: " + file);
            Log.warn(e);
            return null;
        }
    }

    /**
     * Loads string resource.
     *
     * @param resource_id raw resource id, e.g. R.raw.name_of_raw_resource
     * @return String holding file's contents
     */
    public static String loadRawStringResource(Context context, int resource_id) {
        InputStream inputStream = context.getResources().openRawResource(resource_id);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        StringBuilder builder = new StringBuilder();
        String line;

        // The reader and the raw resource stream are never closed on either path.
        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                // readLine strips line endings, so every line, including the last, ends with "\n",
                // and "\r\n" becomes "\n".
                builder.append("\n");
            }
        } catch (Exception e) {
            Log.error(e);
            return null;
        }
        return builder.toString();
    }

    @SuppressWarnings("unused")
    public static float convertPixelsToDp(Context context, float pixelValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return pixelValue / metrics.density;
    }

    public static float convertDpToPixels(Context context, float dpValue) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dpValue,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Helper method to determine if given intent can be mapped to any available activity.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        boolean intentOk = false;
        final PackageManager packageManager = context.getPackageManager();
        if( null != packageManager ) {
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            int size = activities.size();
            if (size > 0) {
                intentOk = true;
            }
        }
        return intentOk;
    }

    /**
     * Return DPI of a device.
     */
    public static float getDeviceDpi(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Averages the physical x and y dpi; for example, xdpi 400 and ydpi 420 give 410.
        return (metrics.xdpi + metrics.ydpi) / 2f;
    }

    /**
     * Return the factor used to scale between device dpi and display dpi.
     */
    @SuppressWarnings("unused")
    public static float getDisplayDpiScale(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Divides by the 160 dpi baseline; for example, an average of 410 dpi gives 2.5625.
        return (metrics.xdpi + metrics.ydpi) / 2f / DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * Return the factor used to scale between device dpi and display dpi with result clamped to 1.0 or higher values.
     */
    @SuppressWarnings("unused")
    public static int getDisplayDpiScaleCeiled(Context context) {
        // Rounds up and never returns below 1; for example, a scale of 2.56 gives 3 and a scale of
        // 0.8 gives 1.
        return clamp((int)Math.ceil(getDisplayDpiScale(context)), 1, Integer.MAX_VALUE);
    }

    /**
     * Returns the display density scale, i.e. the number of pixels in one dp.
     */
    @SuppressWarnings("unused")
    public static float getDisplayDensityScale(Context context) {
        return Helpers.convertDpToPixels(context, 1f);
    }


    /**
     * Returns the screen size, in dp.
     */
    public static IntSize getDisplayResolutionDP(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Rounded to the nearest dp; for example, 1080 px at density 2.625 gives 411.43, which
        // rounds to 411.
        int width = Math.round(metrics.widthPixels / metrics.density);
        int height = Math.round(metrics.heightPixels / metrics.density);
        return new IntSize(width, height);
    }

    /**
     * Returns the screen size, in px.
     */
    public static IntSize getDisplayResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new IntSize(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Returns a square whose side is the longer side of the display, in dp.
     */
    public static IntSize getSquaredMaxDisplayResolutionDP(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int maxSize = Math.round(Math.max(metrics.widthPixels, metrics.heightPixels) / metrics.density);
        return new IntSize(maxSize, maxSize);
    }

    /**
     * Returns size of folder, in bytes.
     * If folder contains subfolders, their sizes are also calculated.
     */
    public static long getFolderSize(File directory) {
        long size = 0;
        File[] files = directory.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, so such a
        // path counts as zero bytes.
        if (files == null) {
            return 0;
        }
        for(File file : files) {
            if(file == null) {
                continue;
            }
            if(file.isFile()) {
                size += file.length();
            } else {
                // Anything that is not a regular file is recursed into, and a missing entry adds
                // 0; symbolic links to directories are followed with no guard against cycles.
                size += getFolderSize(file);
            }
        }
        return size;
    }

    public static long getDateAsSeconds() {
        return getDateAsSeconds(new Date());
    }
    public static long getDateAsSeconds(Date date) {
        // Integer division drops the milliseconds; for example, 1500 ms gives 1 second.
        return date.getTime() / DateUtils.SECOND_IN_MILLIS;
    }

    public static int clamp(int value, int min, int max) {
        // Assumes min <= max; if not, max wins, because min is applied last and returns min.
        return Math.max(min, Math.min(max, value));
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(2*bytes.length);
        for(byte b : bytes) {
            // %02x prints a byte's unsigned value, so -1 becomes "ff" and not a sign-extended
            // value.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Generates a hexadecimal SHA-256 hash from the given string using UTF-8.
     * @param string the string to be hashed
     * @return its hash in hex, or an empty string on errors
     */
    public static String sha256Hash(String string) {
        try {
            return bytesToHexString(sha256Hash(string.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch is not expected to run; the empty string
            // is the documented error value.
            return "";
        }
    }

    /**
     * Generates a SHA-256 hash from the given binary data.
     * @param data the binary to hash
     * @return the hash of the data
     * @throws RuntimeException if the SHA-256 algorithm does not exist
     */
    public static byte[] sha256Hash(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] getGzippedBytes(byte[] rawBytes) {
        OutputStream byteStream = null;
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byteStream = new GZIPOutputStream(outputStream);
            byteStream.write(rawBytes);
            // close() also writes the gzip trailer, and it must run before toByteArray or the
            // output is truncated.
            byteStream.flush();
            byteStream.close();
            return outputStream.toByteArray();
        } catch (Exception e) {
            Log.error(e);
            return null;
        } finally {
            try {
                if (byteStream != null) {
                    // The second close after a successful close does nothing; this only matters
                    // when write threw first.
                    byteStream.close();
                }
            } catch (Exception e) {
                Log.error(e);
            }
        }
    }
}
