package fi.selbenix.maggio.reader.loading.pipeline;

import fi.selbenix.common.extraction.Extractor;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The second pipe: extracts the archive read from the pipe with the extractor, handing each file
 * to the file receiver.
 */
public class ArchiveExtractStage extends PipelineProcessor.AbstractPipe {

    private final Extractor mExtractor;
    private final InputStream mInput;
    private final Extractor.FileReceiver mReceiver;

    public ArchiveExtractStage(Extractor extractor, InputStream input, Extractor.FileReceiver receiver) {
        mExtractor = extractor;
        mInput = new FilterInputStream(input) {
            private boolean mClosed;

            /**
             * The extractor closes the stream when it is done, possibly before the read stage has
             * written the archive's end (such as tar padding). What is left is read first, so the
             * read stage never writes into a closed pipe.
             */
            @Override
            public void close() throws IOException {
                // A second close, such as the one in process(), does nothing.
                if (mClosed) {
                    return;
                }
                mClosed = true;
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                // This blocks until the read stage closes its end of the pipe.
                while (in.read(buffer) != -1) {
                    // Discarded.
                }
                super.close();
            }
        };
        mReceiver = receiver;
    }

    @Override
    public Result process() throws Exception {
        try {
            // A false result becomes a failure; exceptions from the extractor propagate to the
            // pipeline.
            if (mExtractor.extract(mInput, mReceiver)) {
                return Result.success();
            }
            return Result.failure("archive extraction failed");
        } finally {
            // Closing twice is harmless; the extractor leaves the stream open when the receiver
            // can't be prepared.
            mInput.close();
        }
    }
}
