package fi.selbenix.richiefetch.manifest;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a downloaded manifest on disk with the URL root it was fetched from, so it can be parsed
 * again later without the network.
 */
public class ManifestPersistence {
    private static final String MANIFEST_KEY = "manifest";
    private static final String URL_ROOT_KEY = "urlRoot";

    public static boolean writeManifestData(String manifestJson, String urlRoot, String path) {
        try {
            JSONObject data = new JSONObject();
            // The manifest is stored as the raw text, so it is parsed again by the same parser.
            data.put(MANIFEST_KEY, manifestJson);
            // A null urlRoot leaves the key out; reading then gets null back through optString's
            // default.
            data.put(URL_ROOT_KEY, urlRoot);
            File file = new File(path);
            File parent = file.getParentFile();
            // parent is null for a bare file name; then there is no folder to create.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                Log.error("Cannot create folder for manifest: " + parent);
                return false;
            }
            return Helpers.saveStringToDisk(file, data.toString());
        } catch (JSONException e) {
            Log.error(e);
            return false;
        }
    }

    /**
     * Returns null when there is no manifest at the path or it cannot be parsed.
     */
    public static Manifest parseManifestFromPath(String path) {
        File file = new File(path);
        // A missing path or a folder both give null.
        if (!file.isFile()) {
            return null;
        }
        String stored = Helpers.loadStringFromDisk(file);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject data = new JSONObject(stored);
            // A stored record without the manifest key throws and gives null. A manifest that
            // fails to parse gives null from the parser.
            return ManifestParser.parseManifest(data.getString(MANIFEST_KEY), data.optString(URL_ROOT_KEY, null));
        } catch (JSONException e) {
            Log.error(e);
            return null;
        }
    }

    private ManifestPersistence() {
    }
}
