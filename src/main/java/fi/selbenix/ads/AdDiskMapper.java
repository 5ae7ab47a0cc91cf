/*
 * Keeps an in-memory index of which ad identifiers, with their remote URLs, belong to which
 * container directory, and persists it as adstates.json in a base directory. loadContainers must
 * run first because it sets that directory; add and both remove methods throw otherwise. Each
 * change updates the map and then queues a rewrite of the whole file on a single-thread executor,
 * so writes reach disk in the order the changes were made. The static migration helper rewrites
 * container paths inside an existing file after directories move.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

class AdDiskMapper {
    private File mBaseDirectory;
    /**
     * One worker thread per instance serializes the asynchronous saves.
     */
    private final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Keys are container paths as given by File.getPath(); each value maps ad identifier to remote
     * URL string.
     */
    private Map<String, Properties> mContainers = new HashMap<>();

    public AdDiskMapper() {
    }

    private static Map<String, Properties> loadDatabase(File baseDirectory) {
        Map<String, Properties> containers;
        JSONObject json = Helpers.loadJsonObject(getAdStateFile(baseDirectory));
        // Null is passed on rather than replaced by an empty map, so callers can tell a failed
        // load from an empty database.
        if (json != null) {
            containers = parseAdData(json);
            Log.debug("Ads loaded.");
        } else {
            Log.debug("Could not load ad state data.");
            containers = null;
        }
        return containers;
    }

    public static void migrateSlotAdContainerDirs(File oldDirectory, File newDirectory) {
        // The state file is read from newDirectory, so it must already be there; when nothing can
        // be loaded the method returns without writing.
        Map<String, Properties> containers = loadDatabase(newDirectory);
        if (containers == null) {
            return;
        }
        // Changes go to a copy because keys are added and removed while the original key set is
        // being iterated.
        HashMap<String, Properties> migrated = new HashMap<>(containers);
        for (String path : containers.keySet()) {
            if (path.startsWith(oldDirectory.getPath())) {
                // Example: with old /a/slots and new /b/slots, key /a/slots/x becomes /b/slots/x
                // and its Properties move under the new key.
                String newPath = path.replace(oldDirectory.getPath(), newDirectory.getPath());
                Log.verbose("Fixing container path '" + path + "' to '" + newPath + "'");
                migrated.put(newPath, containers.get(path));
                migrated.remove(path);
            }
        }
        // This save runs synchronously on the caller's thread, unlike the instance methods.
        saveAdData(migrated, newDirectory);
    }

    private static Map<String, Properties> parseAdData(JSONObject json) {
        HashMap<String, Properties> containers = new HashMap<>();
        // The first malformed entry or non-string value ends parsing, and the containers read up
        // to that point are still returned.
        try {
            Iterator<String> containerPaths = json.keys();
            while (containerPaths.hasNext()) {
                String containerPath = containerPaths.next();
                JSONObject containerJson = json.getJSONObject(containerPath);
                Properties properties = new Properties();
                Iterator<String> adIdentifiers = containerJson.keys();
                while (adIdentifiers.hasNext()) {
                    String adIdentifier = adIdentifiers.next();
                    properties.setProperty(adIdentifier, containerJson.getString(adIdentifier));
                }
                containers.put(containerPath, properties);
            }
        } catch (Exception e) {
            Log.error("Error parsing JSON", e);
        }
        return containers;
    }

    private static void saveAdData(Map<String, Properties> map, File file) {
        try {
            JSONObject json = new JSONObject();
            for (String path : map.keySet()) {
                Properties properties = map.get(path);
                // Properties is a Map, so each container becomes a JSON object of identifier to
                // URL string.
                json.put(path, new JSONObject(properties));
            }
            String jsonString = json.toString();
            Helpers.saveStringToDisk(getAdStateFile(file), jsonString);
        } catch (Exception e) {
            Log.error("Couldn't create JSON.", e);
        }
    }

    private static void saveAdDataAsync(Map<String, Properties> map, File file, Executor executor) {
        // Saving a copy of the outer map means later puts and removes on mContainers do not change
        // the map being written; the Properties values are still the same objects.
        Map<String, Properties> snapshot = new HashMap<>(map);
        LegacyAsyncTask.voidAsyncTask(() -> {
            saveAdData(snapshot, file);
            return null;
        }, executor);
    }

    public void add(Ad ad) {
        if (this.mBaseDirectory == null) {
            throw new IllegalStateException("Containers have not been loaded");
        }
        String path = ad.getContainerDir().getPath();
        Properties properties = this.mContainers.get(path);
        if (properties == null) {
            Properties newProperties = new Properties();
            newProperties.setProperty(ad.getIdentifier(), ad.getRemoteURL().toString());
            this.mContainers.put(path, newProperties);
        } else {
            // Adding an identifier that is already in the container replaces its stored URL.
            properties.setProperty(ad.getIdentifier(), ad.getRemoteURL().toString());
        }
        saveAdDataAsync(this.mContainers, this.mBaseDirectory, this.EXECUTOR);
    }

    public Map<String, Properties> loadContainers(File file) {
        // The base directory is set even when loading fails, so add and remove then work on the
        // current map.
        this.mBaseDirectory = file;
        Map<String, Properties> loadDatabase = loadDatabase(file);
        if (loadDatabase != null) {
            // When loading fails the previous map is kept, so a first call with no readable file
            // starts from an empty map.
            this.mContainers = loadDatabase;
        }
        return this.mContainers;
    }

    public void remove(File file) {
        if (this.mBaseDirectory == null) {
            throw new IllegalStateException("Containers have not been loaded");
        }
        // Drops the container entry together with all its ad identifiers.
        this.mContainers.remove(file.getPath());
        saveAdDataAsync(this.mContainers, this.mBaseDirectory, this.EXECUTOR);
    }

    private static File getAdStateFile(File file) {
        return new File(file, "adstates.json");
    }

    public void remove(String identifier, File file) {
        if (this.mBaseDirectory == null) {
            throw new IllegalStateException("Containers have not been loaded");
        }
        Properties properties = this.mContainers.get(file.getPath());
        // An unknown container is ignored with no save, while a container whose last ad is removed
        // stays in the file as an empty object.
        if (properties != null) {
            properties.remove(identifier);
            saveAdDataAsync(this.mContainers, this.mBaseDirectory, this.EXECUTOR);
        }
    }
}
