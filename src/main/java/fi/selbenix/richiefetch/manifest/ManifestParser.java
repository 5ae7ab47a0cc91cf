package fi.selbenix.richiefetch.manifest;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses manifest JSON:
 * {"files": [{"url": "a/b.png", "path": "b.png", "hash": "…", "size": 123, "flags": 0}, …]}.
 * A relative "url" is resolved against urlRoot, the folder of the manifest's URL. "path" defaults
 * to "url" and "hash" to "urlhash-" and the SHA-256 of the resolved URL, as the app's own manifests
 * name them; "size" defaults to -1 (unknown) and "flags" to 0.
 */
public class ManifestParser {
    public static Manifest parseManifest(String manifestJson, String urlRoot) {
        try {
            JSONObject json = new JSONObject(manifestJson);
            JSONArray filesJson = json.getJSONArray("files");
            // The trailing slash makes resolve keep the root's last segment. Without it, a root
            // ending in "/v1" would resolve "a.png" next to "v1" rather than inside it.
            URI root = urlRoot != null ? new URI(urlRoot.endsWith("/") ? urlRoot : urlRoot + "/") : null;
            List<ManifestFile> files = new ArrayList<>();
            for (int i = 0; i < filesJson.length(); i++) {
                JSONObject fileJson = filesJson.getJSONObject(i);
                String url = fileJson.getString("url");
                // An absolute url ignores the root, and with no root the url is used as written.
                String remoteUrl = root != null ? root.resolve(url).toString() : url;
                files.add(new ManifestFile(
                        remoteUrl,
                        fileJson.optString("path", url),
                        fileJson.has("hash") ? fileJson.getString("hash") : "urlhash-" + Helpers.sha256Hash(remoteUrl),
                        fileJson.optLong("size", -1),
                        fileJson.optInt("flags", 0)));
            }
            return new Manifest(files);
        } catch (JSONException | java.net.URISyntaxException | IllegalArgumentException e) {
            Log.error("Invalid manifest: " + e);
            return null;
        }
    }

    private ManifestParser() {
    }
}
