package fi.selbenix.maggio.reader.loading;

/**
 * Transforms a stream of data chunk by chunk (for instance decrypts downloaded issue data).
 */
public abstract class DataProcessor {
    /**
     * Processes count bytes of data starting at offset.
     *
     * @param outProcessedOffsetAndLength receives the offset and length of the processed bytes in
     *                                    the returned array
     * @return the array holding the processed bytes, or null on failure
     */
    public abstract byte[] process(byte[] data, int offset, int count, int[] outProcessedOffsetAndLength);

    /**
     * Processes what is left after the last chunk.
     *
     * @return the remaining processed bytes, or null when there are none or on failure
     */
    public abstract byte[] processFinal();

    /**
     * Processes data that comes as a single chunk, final step included. A failed step gives an
     * empty array.
     */
    public byte[] processOnlyChunk(byte[] data) {
        int[] offsetAndLength = new int[2];
        byte[] processed = process(data, 0, data.length, offsetAndLength);
        // A failed first step yields an empty array and processFinal is never called.
        if (processed == null) {
            return new byte[0];
        }
        // The returned array may be a buffer that the next step reuses, so it is copied first.
        byte[] head = new byte[offsetAndLength[1]];
        System.arraycopy(processed, offsetAndLength[0], head, 0, offsetAndLength[1]);
        byte[] tail = processFinal();
        // A null tail means nothing remains, so the copied head alone is returned.
        if (tail == null) {
            return head;
        }
        // For example 8 processed bytes and a 2 byte tail give a 10 byte result, head first.
        byte[] result = new byte[head.length + tail.length];
        System.arraycopy(head, 0, result, 0, head.length);
        System.arraycopy(tail, 0, result, head.length, tail.length);
        return result;
    }
}
