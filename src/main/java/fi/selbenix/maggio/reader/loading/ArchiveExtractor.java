package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Log;
import fi.selbenix.common.extraction.Extractor;
import fi.selbenix.maggio.reader.loading.pipeline.FileStatus;
import fi.selbenix.maggio.reader.loading.pipeline.PipelineProcessor;

import java.io.File;

/**
 * Extracts an issue archive, which may still be downloading, into a directory: the archive is
 * read, run through a data processor (for instance decrypted) and untarred by a
 * {@link PipelineProcessor} pipeline. The listener is called on the main thread; nothing is called
 * after {@link #cancel()}.
 */
public class ArchiveExtractor {

    /** How long the read waits for the download to write more data before failing. */
    private static final long MAX_DATA_WAIT_MILLIS = 120 * 1000;

    public interface Listener {
        void onExtractedFile(ArchiveExtractor extractor, String relativeFilePath);

        void onExtractionSucceeded(ArchiveExtractor extractor);

        void onExtractionFailed(ArchiveExtractor extractor, Exception error);
    }

    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final FileStatus mSourceFileStatus = new FileStatus();
    private Listener mListener;
    private PipelineProcessor mPipelineProcessor;
    private volatile boolean mCancelled;
    /**
     * Changed only in runnables posted to the main thread.
     */
    private boolean mFinished;
    private int mSucceededPipes;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * The total size of the archive file once it is known; the read stops there.
     */
    public void setSourceFileSize(long size) {
        // Guarded by the status object, which the read stage locks when it reads the size.
        synchronized (mSourceFileStatus) {
            mSourceFileStatus.totalFileSize = size;
        }
    }

    /**
     * Tells that the download has written more of the archive. The read stage polls the file for
     * new data, so nothing more is needed here.
     */
    public void noteBytesAreReadableFromSourceFile() {
        Log.verbose("bytes readable from source file");
    }

    /**
     * Starts extracting the source file into the output directory. A null data processor passes
     * the data through unchanged.
     */
    public void startExtracting(File sourceFile, File outputDirectory, DataProcessor dataProcessor) {
        // The default processor hands back the input range untouched and has no final bytes.
        if (dataProcessor == null) {
            dataProcessor = new DataProcessor() {
                @Override
                public byte[] process(byte[] data, int offset, int count, int[] outProcessedOffsetAndLength) {
                    outProcessedOffsetAndLength[0] = offset;
                    outProcessedOffsetAndLength[1] = count;
                    return data;
                }

                @Override
                public byte[] processFinal() {
                    return null;
                }
            };
        }

        try {
            mPipelineProcessor = new PipelineProcessor.PipelineBuilder()
                    .withSourceFile(sourceFile)
                    .withSourceFileStatus(mSourceFileStatus)
                    .withSourceFileMaxDataWaitMillis(MAX_DATA_WAIT_MILLIS)
                    .withOutputDirectory(outputDirectory)
                    .withDataProcessor(dataProcessor)
                    .withExtractListener(new Extractor.Listener() {
                        @Override
                        public void onExtractedFile(final String relativePath) {
                            // Posted to the main thread and dropped there once cancelled or
                            // finished.
                            postToListener(() -> mListener.onExtractedFile(ArchiveExtractor.this, relativePath));
                        }
                    })
                    .withPipeListener(new PipelineProcessor.AbstractPipe.OnPipeCallbacks() {
                        @Override
                        public void onPipeSuccess(PipelineProcessor.AbstractPipe pipe, PipelineProcessor.AbstractPipe.Result result) {
                            // Posted so the counter is only touched on the main thread.
                            mMainThreadHandler.post(() -> {
                                mSucceededPipes++;
                                // Both the read and the extract stage must have finished.
                                if (mSucceededPipes == 2) {
                                    finish(null);
                                }
                            });
                        }

                        @Override
                        public void onPipeError(PipelineProcessor.AbstractPipe pipe, PipelineProcessor.AbstractPipe.Result result) {
                            // Only the first outcome is reported; a later error or success is
                            // ignored by finish.
                            mMainThreadHandler.post(() -> finish(result.exception));
                        }
                    })
                    .execute();
        } catch (Exception e) {
            Log.error("Unable to start extraction", e);
            // Even a failure to start is reported through a post, so the listener never runs
            // inside startExtracting.
            mMainThreadHandler.post(() -> finish(e));
        }
    }

    private void postToListener(Runnable runnable) {
        mMainThreadHandler.post(() -> {
            if (!mCancelled && !mFinished && mListener != null) {
                runnable.run();
            }
        });
    }

    /**
     * Reports the first outcome only: success with a null error, otherwise failure.
     */
    private void finish(Exception error) {
        // After cancel() nothing is reported, even for outcomes already posted.
        if (mCancelled || mFinished) {
            return;
        }
        mFinished = true;
        if (error == null) {
            // Both pipes have succeeded, so there is nothing left to shut down.
            mPipelineProcessor = null;
        } else if (mPipelineProcessor != null) {
            // On an error the other pipe may still be running, so the pipeline is shut down.
            mPipelineProcessor.shutdown(true);
            mPipelineProcessor = null;
        }
        if (mListener == null) {
            return;
        }
        if (error == null) {
            mListener.onExtractionSucceeded(this);
        } else {
            mListener.onExtractionFailed(this, error);
        }
    }

    public void cancel() {
        // Set before the shutdown so that callbacks posted meanwhile are dropped.
        mCancelled = true;
        if (mPipelineProcessor != null) {
            mPipelineProcessor.shutdown(true);
            mPipelineProcessor = null;
        }
    }
}
