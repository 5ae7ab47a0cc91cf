package fi.selbenix.maggio.reader.loading.pipeline;

import android.os.SystemClock;

import fi.selbenix.common.Log;
import fi.selbenix.common.extraction.Extractor;
import fi.selbenix.common.extraction.Untar;
import fi.selbenix.maggio.reader.loading.DataProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** An executor for pipes.
 *
 */
public class PipelineProcessor {

    private ExecutorService mExecutorService;

    private PipelineProcessor(ExecutorService executorService) {
        mExecutorService = executorService;
    }

    /** Starts the given pipes, each on its own thread.
     * @param pipes in the order of processing
     * @return an executor for the created pipeline objects.
     */
    public static PipelineProcessor execute(AbstractPipe... pipes) throws InterruptedException, ExecutionException, IOException {
        Log.debug("starting pipeline");
        // One thread per pipe is required, because the stages block on each other through the
        // pipe. With fewer threads a reader could wait forever for a writer that never gets
        // scheduled.
        ExecutorService executorService = Executors.newFixedThreadPool(pipes.length);
        PipelineProcessor executor = new PipelineProcessor(executorService);

        for (AbstractPipe pipe : pipes) {
            executorService.submit(pipe);
        }

        // shutdown() only stops new submissions, and the submitted pipes keep running. The
        // returned processor is the only way to stop them early.
        executorService.shutdown();

        Log.debug("pipeline started");
        return executor;
    }

    /** Stop the executor and it's tasks.
     * @param immediate immediate triggers the executor's shutdownNow() to immediately finish any running processing
     */
    public void shutdown(boolean immediate) {
        Log.debug("shutting down pipeline executor, force: %s", immediate);
        if (immediate) {
            // shutdownNow() interrupts the running pipes. Waiting up to 2 seconds bounds how long
            // the caller blocks, and an interrupt during that wait ends it early without restoring
            // the thread's interrupt flag.
            mExecutorService.shutdownNow();
            try {
                boolean cleanShutdown = mExecutorService.awaitTermination(2, TimeUnit.SECONDS);
                if (!cleanShutdown) {
                    Log.warn("some pipeline tasks failed to terminate in given time");
                }
            } catch (InterruptedException ignore) {
            }
        } else {
            mExecutorService.shutdown();
        }
    }

    /** A pipe must be modular and self sufficient. It must implement a process() method which is executed at pipeline start.<br>
     * Pipes are linked with java.nio channel buffer.<br>
     */
    public static abstract class AbstractPipe implements Callable<AbstractPipe.Result> {

        /**
         * This is 16 KiB, meaning 16 * 1024 = 16384 bytes.
         */
        public static final int DEFAULT_BUFFER_SIZE = 16 * 1024;

        /**
         * See pipe implementation for explanation.
         */
        public abstract Result process() throws Exception;

        public OnPipeCallbacks pipeListener;

        /**
         * Calls process() and reports the result via pipeListener
         */
        @Override
        public final Result call() throws Exception {
            Result processResult;
            try {
                long startTime = SystemClock.uptimeMillis();
                // Any exception from process() is turned into a failure result. The listener
                // therefore hears every outcome, and the Future itself never completes
                // exceptionally from process().
                processResult = process();
                long timeUsed = SystemClock.uptimeMillis() - startTime;
                Log.debug("pipe phase %s completed in %f s", getClass().getSimpleName(), timeUsed/1000F);
            } catch (Exception e) {
                Log.warn("exception during pipe process() phase, pipe: " + getClass().getName(), e);
                processResult = Result.failure(e);
            }
            // pipeListener must be set before the pipe runs, or this line throws outside the try.
            // The builder always assigns it, falling back to a no-op listener.
            if (processResult.success) {
                pipeListener.onPipeSuccess(AbstractPipe.this, processResult);
            } else {
                pipeListener.onPipeError(AbstractPipe.this, processResult);
            }
            return processResult;
        }

        public static class Result {
            public final boolean success;
            public final Exception exception;

            private Result(boolean successValue, Exception failureException) {
                success = successValue;
                exception = failureException;
            }

            public static Result success() {
                return new Result(true, null);
            }

            /**
             * A message-only failure is wrapped in an IllegalStateException, so exception is
             * non-null on every failure result.
             */
            public static Result failure(String message) {
                return new Result(false, new IllegalStateException(message));
            }
            public static Result failure(Exception failureException) {
                return new Result(false, failureException);
            }
        }

        /**
         * Callbacks can be useful in providing error handling and state information to user when using PipelineProcessor.
         * @see PipelineBuilder#withPipeListener(AbstractPipe.OnPipeCallbacks)
         */
        public static interface OnPipeCallbacks {
            public void onPipeSuccess(AbstractPipe pipe, Result result);
            public void onPipeError(AbstractPipe pipe, Result result);
        }

        /**
         * These are no-op defaults, so callers can override only the callback they need.
         */
        public static class OnPipeCallbacksSupport implements OnPipeCallbacks {
            @Override
            public void onPipeSuccess(AbstractPipe pipe, Result result) { }
            @Override
            public void onPipeError(AbstractPipe pipe, Result result) { }
        }

    }

    /**
     * Builds and starts pipelines.
     */
    public static class PipelineBuilder {

        private FileStatus mSourceFileStatus;
        private long mSourceFileExpectedLength;
        private long mMaxDataWaitMillis;
        private File mSourceFile;
        private File mOutputDirectory;
        private Extractor.FileReceiver mOutputFileReceiver;
        private AbstractPipe.OnPipeCallbacks mPipeListener;
        private DataProcessor mDataProcessor;
        private Extractor.Listener mExtractListener;


        /** Set the FileStatus instance of the source file. Optional.
         * @param sourceFileStatus
         */
        public PipelineBuilder withSourceFileStatus(FileStatus sourceFileStatus) {
            mSourceFileStatus = sourceFileStatus;
            return this;
        }

        /** Set the expected byte length of the file while the file is still being downloaded
         * Optional, this is an alternative to withSourceFileStatus()
         * @param expectedFileLength
         */
        public PipelineBuilder withSourceFileExpectedLength(long expectedFileLength) {
            mSourceFileExpectedLength = expectedFileLength;
            return this;
        }

        /** Sets the maximum time we should wait for new data in the (possible) download pipe before we assume the connection was lost.
         * @param millis
         */
        public PipelineBuilder withSourceFileMaxDataWaitMillis(long millis) {
            mMaxDataWaitMillis = millis;
            return this;
        }

        /** Sets the source file. Required.
         * @param file
         */
        public PipelineBuilder withSourceFile(File file) {
            mSourceFile = file;
            return this;
        }

        /** Set the output directory. The output directory is created if it does not exist. Required if no file receiver is given.
         */
        public PipelineBuilder withOutputDirectory(File output) {
            mOutputDirectory = output;
            return this;
        }

        /** Set the output file receiver. Required if output directory is not given.
         */
        public PipelineBuilder withOutputFileReceiver(Extractor.FileReceiver receiver) {
            mOutputFileReceiver = receiver;
            return this;
        }


        /** Sets the DataProcessor instance. Required.
         * @param dataProcessor
         * @return The builder
         */
        public PipelineBuilder withDataProcessor(DataProcessor dataProcessor) {
            mDataProcessor = dataProcessor;
            return this;
        }

        /** Set a listener for the pipeline sub-parts.
         * @return The builder
         */
        public PipelineBuilder withPipeListener(AbstractPipe.OnPipeCallbacks listener) {
            mPipeListener = listener;
            return this;
        }

        /** Sets a listener to listen to extract events such as extraction of an entry.
         * @param listener listener must not be null
         * @return The builder
         */
        public PipelineBuilder withExtractListener(Extractor.Listener listener) {
            mExtractListener = listener;
            return this;
        }

        /**
         * Validates builder input and initialize internal objects.
         * @throws IllegalStateException
         */
        private void validateAndInit() {
            if (mDataProcessor == null) {
                throw new IllegalStateException("dataProcessor must be non null");
            }
            if (mSourceFile == null) {
                throw new IllegalStateException("sourceFile must be non null");
            }
            if (mExtractListener == null) {
                throw new IllegalStateException("extractListener must be non null");
            }
            if (mPipeListener == null) {
                Log.warn("no pipe listener attached, using no-op listener");
                mPipeListener = new AbstractPipe.OnPipeCallbacksSupport();
            }
            // The two outputs are mutually exclusive, and exactly one of them must be set.
            if (mOutputDirectory != null && mOutputFileReceiver != null) {
                throw new IllegalStateException("Both output directory and file receiver cannot be set");
            }
            if (mOutputDirectory != null) {
                if (!mOutputDirectory.exists()) {
                    if (!mOutputDirectory.mkdirs()) {
                        throw new IllegalStateException("unable to create output directory: " + mOutputDirectory);
                    }
                    // Permissions are checked only when the directory had to be created. An
                    // existing directory is used as it is.
                    if (!mOutputDirectory.canWrite() || !mOutputDirectory.canRead()) {
                        throw new IllegalStateException("no read/write permission to output directory: " + mOutputDirectory);
                    }
                }
            } else if (mOutputFileReceiver == null) {
                throw new IllegalStateException("Either output directory or file receiver must be set");
            }
            // Without an expected length or a file status, the read stage has no size to wait for,
            // so the whole file must already be on disk.
            if (mSourceFileExpectedLength <= 0 && mSourceFileStatus == null) {
                Log.warn("unknown source file length and no file status, file must be locally present");
            }

            Log.debug("creating pipeline from sourceFile: %s, sourceFileExpectedLength: %d, outputDirectory: %s",
                    mSourceFile, mSourceFileExpectedLength, mOutputDirectory);
        }

        /**
         * Builds a pipeline array which can be passed to PipelineProcessor.execute().
         * The method runs validateAndInit() to ensure the builder's constraints are satisfied.
         * @return pipeline array in the order of processing
         * @throws IOException
         */
        public AbstractPipe[] build() throws IOException {

            validateAndInit();

            // The read stage writes into the sink and the extract stage reads from the source. The
            // two must run on separate threads or the pipe's bounded buffer will block the writer.
            Pipe transferChannel = Pipe.open();

            Pipe.SinkChannel sinkChannel = transferChannel.sink();
            Pipe.SourceChannel sourceChannel = transferChannel.source();

            // piping local file
            ArchiveReadStage archiveReadStage = new ArchiveReadStage(
                    new FileInputStream(mSourceFile),
                    Channels.newOutputStream(sinkChannel),
                    mDataProcessor);

            archiveReadStage.setExpectedLength(mSourceFileExpectedLength);
            archiveReadStage.setFileStatus(mSourceFileStatus);
            archiveReadStage.setMaxDataWaitMillis(mMaxDataWaitMillis);
            archiveReadStage.pipeListener = mPipeListener;

            Extractor.FileReceiver receiver = mOutputFileReceiver != null ? mOutputFileReceiver : new Extractor.FileSystemFileReceiver(mOutputDirectory);

            Extractor extractor = new Untar();
            extractor.setListener(mExtractListener);
            ArchiveExtractStage archiveExtractStage = new ArchiveExtractStage(extractor,
                    Channels.newInputStream(sourceChannel),
                    receiver);

            archiveExtractStage.pipeListener = mPipeListener;

            // The returned order is the processing order: the read stage comes first and the
            // extract stage second.
            return new AbstractPipe[]{archiveReadStage, archiveExtractStage};
        }

        /**
         * Builds the pipeline and starts it.
         *
         * @return pipelineExecutor
         * @throws IOException
         */
        public PipelineProcessor execute() throws IOException, ExecutionException, InterruptedException {
            return PipelineProcessor.execute(build());
        }
    }
}
