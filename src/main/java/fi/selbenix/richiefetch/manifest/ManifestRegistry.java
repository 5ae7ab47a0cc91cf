/*
 * The constructor reads the store once and parses each saved manifest again from disk to rebuild
 * the hash index. registerManifestFromPath indexes a manifest file's entries, then records the
 * manifest and folder as relative paths and rewrites the store. registerEphemeralManifest only
 * indexes. potentialPathsForHashId answers from the index. The public methods are synchronized, so
 * registration and lookup from different threads see one consistent pair of maps.
 */
package fi.selbenix.richiefetch.manifest;

import fi.selbenix.common.Log;
import fi.selbenix.common.files.AtomicFileDataStore;
import fi.selbenix.common.files.RelativePath;
import fi.selbenix.common.files.RelativePathFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remembers which manifests were downloaded into which folders, so a file whose hash id is already
 * on disk under another folder can be copied instead of downloaded. Manifests saved on disk are
 * kept in the store, as paths relative to the base folder; ephemeral (in-memory) manifests are only
 * remembered until the app ends.
 */
public class ManifestRegistry {
    /**
     * Keys of each stored entry: an object holding the manifest path and the folder path, each as
     * the dictionary form of a RelativePath.
     */
    private static final String MANIFEST_KEY = "manifest";
    private static final String FOLDER_KEY = "folder";

    private final AtomicFileDataStore mStore;
    private final RelativePathFactory mPathFactory;
    /** Saved manifests: manifest path to folder path, both relative to the base folder. */
    private final Map<RelativePath, RelativePath> mSavedManifests = new HashMap<>();
    /** Hash id to the absolute paths of the files with that content. */
    private final Map<String, Set<String>> mPathsByHashId = new HashMap<>();

    public ManifestRegistry(AtomicFileDataStore store, RelativePathFactory pathFactory) {
        mStore = store;
        mPathFactory = pathFactory;
        // A null read from the store leaves both maps empty.
        load();
    }

    public synchronized void registerManifestFromPath(String manifestPath, String folderPath) {
        Manifest manifest = ManifestPersistence.parseManifestFromPath(manifestPath);
        if (manifest == null) {
            Log.warn("No manifest to register at " + manifestPath);
            return;
        }
        // Files are indexed before the relative-path check, so a manifest outside the base folder
        // still offers copies for the rest of the run but is never written to the store.
        addFiles(manifest, folderPath);
        RelativePath manifestRelativePath = mPathFactory.relativePath(manifestPath);
        RelativePath folderRelativePath = mPathFactory.relativePath(folderPath);
        if (manifestRelativePath == null || folderRelativePath == null) {
            Log.debug("Manifest outside the base folder is not kept: " + manifestPath);
            return;
        }
        // Keyed by manifest path, so registering the same manifest again replaces the folder it
        // maps to.
        mSavedManifests.put(manifestRelativePath, folderRelativePath);
        // The whole map is written on every registration; a failed write is only logged, so memory
        // can hold more than the store.
        save();
    }

    public synchronized void registerEphemeralManifest(Manifest manifest, String folderPath) {
        addFiles(manifest, folderPath);
    }

    /**
     * The places where a file with this hash id has been put; the files may no longer be there.
     */
    public synchronized List<String> potentialPathsForHashId(String hashId) {
        Set<String> paths = mPathsByHashId.get(hashId);
        // A copy in registration order is returned, so the caller can walk it while other threads
        // keep registering.
        return paths != null ? new ArrayList<>(paths) : new ArrayList<>();
    }

    private void addFiles(Manifest manifest, String folderPath) {
        for (ManifestFile file : manifest.getFiles()) {
            Set<String> paths = mPathsByHashId.get(file.getHashId());
            if (paths == null) {
                // A LinkedHashSet drops a path registered twice and keeps the order in which paths
                // were first added.
                paths = new LinkedHashSet<>();
                mPathsByHashId.put(file.getHashId(), paths);
            }
            // For example, relative path "img/a.png" in folder "/data/x" is indexed as
            // "/data/x/img/a.png" under that file's hash id.
            paths.add(new File(folderPath, file.getRelativePath()).getAbsolutePath());
        }
    }

    private void load() {
        byte[] data = mStore.read();
        if (data == null) {
            return;
        }
        try {
            // The store holds a JSON array of {"manifest": {...}, "folder": {...}} objects, as
            // save writes them.
            JSONArray entries = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                RelativePath manifestPath = mPathFactory.relativePath(toMap(entry.getJSONObject(MANIFEST_KEY)));
                RelativePath folderPath = mPathFactory.relativePath(toMap(entry.getJSONObject(FOLDER_KEY)));
                // Entries whose paths can no longer be rebuilt as relative paths are skipped.
                if (manifestPath == null || folderPath == null) {
                    continue;
                }
                Manifest manifest = ManifestPersistence.parseManifestFromPath(manifestPath.absolutePath());
                // A manifest that is gone or no longer parses is left out of the map, so the next
                // save drops it from the store.
                if (manifest != null) {
                    mSavedManifests.put(manifestPath, folderPath);
                    addFiles(manifest, folderPath.absolutePath());
                }
            }
        } catch (JSONException e) {
            // A malformed entry ends the loop; entries read before it stay registered.
            Log.error("Could not read the manifest registry: " + e);
        }
    }

    private void save() {
        JSONArray entries = new JSONArray();
        for (Map.Entry<RelativePath, RelativePath> saved : mSavedManifests.entrySet()) {
            JSONObject entry = new JSONObject();
            try {
                entry.put(MANIFEST_KEY, new JSONObject(saved.getKey().dictionaryRepresentation()));
                entry.put(FOLDER_KEY, new JSONObject(saved.getValue().dictionaryRepresentation()));
            } catch (JSONException e) {
                Log.error(e);
                // An entry that cannot be built is left out of the written array, and the others
                // are still saved.
                continue;
            }
            entries.put(entry);
        }
        if (!mStore.write(entries.toString().getBytes(StandardCharsets.UTF_8))) {
            Log.error("Could not save the manifest registry.");
        }
    }

    /**
     * Each value becomes a string through optString, giving the map form that relativePath
     * rebuilds a path from.
     */
    private static HashMap<String, String> toMap(JSONObject json) {
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.optString(key));
        }
        return map;
    }
}
