package fi.selbenix.editions.internal.util;

import fi.selbenix.maggio.reader.loading.DataProcessor;

/**
 * A {@link DataProcessor} that hands the data on unchanged (for unencrypted issue data).
 */
public final class NoOpDataProcessor extends DataProcessor {
    public static final NoOpDataProcessor INSTANCE = new NoOpDataProcessor();

    private NoOpDataProcessor() { }

    @Override
    public byte[] process(byte[] data, int offset, int count, int[] outProcessedOffsetAndLength) {
        // The output is the input range itself: the same array, offset and count.
        outProcessedOffsetAndLength[0] = offset;
        outProcessedOffsetAndLength[1] = count;
        return data;
    }

    @Override
    public byte[] processFinal() {
        // Nothing is held back between calls, so nothing is left for the end.
        return null;
    }
}
