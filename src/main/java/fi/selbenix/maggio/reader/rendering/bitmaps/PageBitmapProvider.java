/*
 * Decodes a page's image file from the issue directory at reduced memory cost for thumbnail
 * rendering, and leaves the requested thumbnail size as it is.
 */
package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PageBitmapProvider implements BitmapProvider
{
    private final PageOrientation mPageOrientation;

    public PageBitmapProvider(PageOrientation pageOrientation) {
        mPageOrientation = pageOrientation;
    }

    @Override
    public Bitmap getBitmap() {
        String decodeFilePath = mPageOrientation.getPage().getIssue().getIssueBasePath().getAbsolutePath()
                + File.separator
                + mPageOrientation.getPageFileReference().getFilePath();

        Log.info("Getting bitmap for '" + decodeFilePath + "'.");

        FileInputStream fileInputStream = null;
        InputStream inputStream = null;

        try {
            fileInputStream = new FileInputStream(decodeFilePath);
            inputStream = new BufferedInputStream(fileInputStream);

            final BitmapFactory.Options o = new BitmapFactory.Options();
            // Sample size 2 keeps every other pixel in each direction and RGB_565 uses two bytes
            // per pixel, so a 2000×3000 image becomes 1000×1500 at about 3 MB.
            o.inSampleSize = 2;
            o.inPreferredConfig = Bitmap.Config.RGB_565;

            return BitmapFactory.decodeStream(inputStream, null, o);
        } catch (FileNotFoundException ex) {
            Log.error(ex);
            // A missing file yields null, which the caller turns into a failed result;
            // decodeStream also returns null for data it cannot decode.
            return null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }

            } catch (IOException e) {
                Log.error(e);
            }
        }
    }

    @NonNull @Override
    public Size getScaledSize(@NonNull Bitmap bitmap, @NonNull Size desiredSize) {
        // The decoded bitmap is ignored, so the thumbnail is scaled to exactly the requested size.
        return desiredSize;
    }
}
