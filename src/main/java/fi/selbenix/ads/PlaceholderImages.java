/*
 * Loads an ad's fallback image for the current orientation from the extracted ads cache and works
 * out where to draw it. The file is found by a fixed base name per orientation combined with one
 * of three image extensions. It is decoded into an RGB_565 bitmap, then scaled to cover a target
 * rectangle with its aspect ratio kept and its centre aligned.
 */
package fi.selbenix.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import fi.selbenix.common.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

class PlaceholderImages {
    /**
     * Returns null when no matching file exists or it cannot be opened; otherwise returns the
     * decoder's result, which can itself be null for undecodable data. RGB_565 uses two bytes per
     * pixel and has no alpha.
     */
    public static Bitmap getPlaceholderImage(String adDirectory, File extractedAdsCacheDir, boolean isPortrait) {
        File placeholderImageFile = getPlaceholderImageFile(adDirectory, extractedAdsCacheDir, isPortrait);
        if (placeholderImageFile == null) {
            Log.warn("No placeholder image file found.");
            return null;
        }

        Log.info("Getting bitmap for '" + placeholderImageFile.getAbsolutePath() + "'.");

        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            fis = new FileInputStream(placeholderImageFile.getAbsolutePath());
        } catch (FileNotFoundException e) {
            Log.error(e);
            return null;
        }

        try {
            bis = new BufferedInputStream(fis);
            BitmapFactory.Options decodeOpt = new BitmapFactory.Options();
            decodeOpt.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeStream(bis, null, decodeOpt);
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                Log.error(e);
            }
        }
    }

    private static File getPlaceholderImageFile(String adDirectory, File extractedAdsCacheDir, boolean isPortrait) {
        String placeholderFileNameWithoutExtension = "default-landscape";
        if (isPortrait) {
            placeholderFileNameWithoutExtension = "default-portrait";
        }

        String[] imageExtensions = {"png", "jpg", "jpeg"};

        File dir = new File(extractedAdsCacheDir, adDirectory);
        if (!dir.exists()) {
            Log.warn("Ad directory does not exist: " + dir.getAbsolutePath());
            return null;
        }

        // Names are compared in lowercase, so DEFAULT-PORTRAIT.PNG matches, but the returned file
        // keeps its on-disk spelling; if several extensions exist, whichever listFiles returns
        // first wins.
        File[] listFiles = dir.listFiles();
        String placeholderFileName = null;
        for (File file : listFiles) {
            String fileLowerCase = file.getName().toLowerCase(Locale.US);
            for (String extension : imageExtensions) {
                String placeholderFileNameWithExtension = placeholderFileNameWithoutExtension + "." + extension;
                if (fileLowerCase.equals(placeholderFileNameWithExtension)) {
                    placeholderFileName = file.getName();
                    break;
                }
            }

            if (placeholderFileName != null) {
                break;
            }
        }

        if (placeholderFileName == null) {
            return null;
        }

        return new File(dir, placeholderFileName);
    }

    /**
     * Aspect-fill placement: a 100x50 bitmap inside (0,0,200,200) has width ratio 2 and height
     * ratio 4, so it is scaled by 4 to 400x200 and centred at left -100, giving (-100,0,300,200);
     * the result can extend past inside on one axis.
     */
    public static Rect getRectForDrawingPlaceholderImage(Bitmap placeholderImage, Rect inside) {
        double ratioWidth  = ((double) inside.width()) / placeholderImage.getWidth();
        double ratioHeight = ((double) inside.height()) / placeholderImage.getHeight();

        // the bigger ratio makes the image cover the whole rect
        double ratioUse = Math.max(ratioWidth, ratioHeight);

        double destWidth;
        double destHeight;
        // When the ratios are equal, the else branch runs and both dimensions match inside
        // exactly.
        if (ratioWidth > ratioHeight) {
            destWidth = inside.width();
            destHeight= ratioUse * placeholderImage.getHeight();
        }
        else {
            destWidth = ratioUse * placeholderImage.getWidth();
            destHeight= inside.height();
        }

        /// compute left and top so that the image is in middle
        int left = (int) (inside.left + (inside.width() - destWidth) / 2.0);
        int top  = (int) (inside.top + (inside.height() - destHeight) / 2.0);

        return new Rect(left, top, (int)(left + destWidth), (int)(top + destHeight));
    }
}
