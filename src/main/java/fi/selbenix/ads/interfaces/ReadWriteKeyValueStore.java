package fi.selbenix.ads.interfaces;

/**
 * Adds writes to the read-only store; values set without a time-to-live never expire.
 */
public interface ReadWriteKeyValueStore extends ReadingKeyValueStore {

    /**
     *  Set a key value data pair that shall never expire.
     *
     * @param key the key identifying the value
     * @param value the value to be stored
     */
    void set(String key, String value);

    /**
     *  Sets a key-value pair, with a given time-to-live.
     *
     * @param key the key identifying the value
     * @param value the value that is to be stored
     * @param timeToLive relative time in seconds after which the value may expire, or 0 if it should not expire
     */
    void set(String key, String value, double timeToLive);
}
