package fi.selbenix.ads.interfaces;

/**
 * Read-only view; get returns null for a missing or expired key.
 */
public interface ReadingKeyValueStore {

    /**
     * Retrieves a value for a given key
     * @param key the key identifying the value
     * @return the value for the given key (or null if it doesn't exist)
     */
    String get(String key);
}
