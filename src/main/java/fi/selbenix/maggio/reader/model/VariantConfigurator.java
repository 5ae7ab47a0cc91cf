package fi.selbenix.maggio.reader.model;

import android.content.Context;

import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the issue variants this device can show, the preferred one first. The natively rendered
 * (MDF) variants are listed only when the native rendering libraries can be loaded; the JPEG
 * variant, which BitmapFactory renders, is always supported.
 */
public class VariantConfigurator {
    private VariantConfigurator() { }

    public static List<String> buildPrioritizedSupportedVariantsList(Context context) {
        List<String> variants = new ArrayList<>();
        // Native variants come first so they are preferred whenever the libraries load. "jpeg" is
        // always last, as the fallback.
        if (IssueRenderingLifecycle.loadNativeLibraries()) {
            variants.add("m2021");
            variants.add("m2017");
        }
        variants.add("jpeg");
        return variants;
    }
}
