/*
 * Downloads manifests and the files they list into folders under a base directory, and records
 * manifests in a registry file there. The constructor builds the registry, the folder paths and a
 * chain of download factories. Each file request goes through a temp-file ManifestFileDownload
 * over the shared deduplication downloader, then a disk-checking factory, then a partial-download
 * ManifestFileDownload, then the network factory. Each started download holds a token, and when
 * the last token is gone a delayed cleanup empties the temp and partial-download folders.
 */
package fi.selbenix.richiefetch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.async.RunnableHandlerQueue;
import fi.selbenix.common.files.AtomicFileDataStore;
import fi.selbenix.common.files.RelativePathFactory;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.richiefetch.download.DeduplicationDownloader;
import fi.selbenix.richiefetch.download.DiskCheckingFileDownloadFactory;
import fi.selbenix.richiefetch.download.Download;
import fi.selbenix.richiefetch.download.DownloadSession;
import fi.selbenix.richiefetch.download.FileDownloadFactory;
import fi.selbenix.richiefetch.download.IFileDownload;
import fi.selbenix.richiefetch.download.IFileDownloadFactory;
import fi.selbenix.richiefetch.download.IManifestFileDownloadFactory;
import fi.selbenix.richiefetch.download.ManifestDelegateProvider;
import fi.selbenix.richiefetch.download.ManifestDownload;
import fi.selbenix.richiefetch.download.ManifestFileDownload;
import fi.selbenix.richiefetch.download.ManifestProvider;
import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Fetch {
    /**
     * 600000 ms, ten minutes of idle time before the temp folders are cleared.
     */
    private static final long FOLDER_CLEANUP_DELAY = 600000L;
    @NonNull
    private final RunnableQueue mBackgroundQueue;
    @NonNull
    private final RunnableQueue mCallbackQueue;
    @NonNull
    private final RunnableQueue mCleanUpQueue;
    @NonNull
    private final List<UUID> mDownloadTokens = new ArrayList<>();
    @NonNull
    private final Executor mFileSystemExecutor;
    @NonNull
    private final File mBaseDir;
    @NonNull
    private final File mTempDir;
    @Nullable
    private IManifestFileDownloadFactory mDeduplicationDownloader;
    @Nullable
    private File mDownloadedFilesDir;
    @Nullable
    private IFileDownloadFactory mFileDownloadFactory;
    @NonNull
    private final IAppdataNetworking mAppdataNetworking;
    @Nullable
    private ManifestRegistry mRegistry;
    @Nullable
    private File mPartialDownloadDir;

    public Fetch(@NonNull File baseDir, @NonNull File tempDir, @NonNull IAppdataNetworking networking) {
        mBaseDir = baseDir;
        mTempDir = tempDir;
        // initRegistry reads mBaseDir, so it must follow that assignment, and initDownloaders
        // later hands the registry to the disk-checking factory.
        initRegistry();
        mAppdataNetworking = networking;
        // A single-thread executor runs file tasks one at a time, in the order they were
        // submitted.
        mFileSystemExecutor = Executors.newSingleThreadExecutor();
        mCallbackQueue = new RunnableHandlerQueue().newQueue();
        mBackgroundQueue = new RunnableHandlerQueue().newQueue();
        mCleanUpQueue = new RunnableHandlerQueue().newQueue();
        // initFolders must come before initDownloaders, which reads mDownloadedFilesDir at once
        // and mPartialDownloadDir inside its lambda.
        initFolders();
        initDownloaders();
    }

    /**
     * Same setup with a caller-supplied executor, queues and network factory; storing the factory
     * makes getFileDownloadFactory return it instead of building one.
     */
    public Fetch(@NonNull File baseDir, @NonNull File tempDir, @NonNull IAppdataNetworking networking, @NonNull Executor fileSystemExecutor,
                 @NonNull RunnableQueue callbackQueue, @NonNull RunnableQueue backgroundQueue,
                 @NonNull RunnableQueue cleanUpQueue, @NonNull IFileDownloadFactory fileDownloadFactory) {
        mBaseDir = baseDir;
        mTempDir = tempDir;
        initRegistry();
        mAppdataNetworking = networking;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
        mBackgroundQueue = backgroundQueue;
        mCleanUpQueue = cleanUpQueue;
        mFileDownloadFactory = fileDownloadFactory;
        initFolders();
        initDownloaders();
    }

    /**
     * Deletes the children but keeps the directory itself; a failed delete is logged and the loop
     * goes on, and a path that is not a directory is left alone.
     */
    private static void deleteFolderContent(@NonNull File dir) {
        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                boolean success = false;

                if (file.isDirectory()) {
                    success = Helpers.deleteDirectory(file);
                } else {
                    success = file.delete();
                }
                if (!success) {
                    Log.error("error deleting : " + file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Without a supplied factory, each call builds a new FileDownloadFactory over the background
     * queue; the result is not kept.
     */
    @NonNull
    private IFileDownloadFactory getFileDownloadFactory() {
        if (mFileDownloadFactory != null) {
            return mFileDownloadFactory;
        }
        return new FileDownloadFactory(mAppdataNetworking, mBackgroundQueue);
    }

    private void initDownloaders() {
        IFileDownloadFactory factory = getFileDownloadFactory();
        // Innermost layer: the download's file sits in the partial-download folder under the given
        // file name, and its network download is only created when the provider is called.
        IManifestFileDownloadFactory partialFileDownloadFactory = (url, fileName, fileSize, downloadedFilePath, allowCache) -> {
            ManifestFileDownload.DownloadFactory provider = () -> factory.getFileDownload(url, downloadedFilePath, allowCache);
            File file = new File(mPartialDownloadDir, fileName);
            return new ManifestFileDownload(downloadedFilePath, file.getAbsolutePath(), fileSize, provider,
                    mFileSystemExecutor, mCallbackQueue);
        };
        // Wraps the partial layer and receives the registry, the file-system executor and the
        // callback queue.
        DiskCheckingFileDownloadFactory diskCheckingFactory = new DiskCheckingFileDownloadFactory(partialFileDownloadFactory, mRegistry,
                mFileSystemExecutor, mCallbackQueue);
        // one common deduplication downloader is created here for ALL manifests
        DeduplicationDownloader deduplicationDownloader = new DeduplicationDownloader(diskCheckingFactory, mDownloadedFilesDir.getAbsolutePath(),
                mFileSystemExecutor, mCallbackQueue);
        // Binds this Fetch and the shared deduplicator, so every manifest file request reaches
        // createDeduplicatedFileDownload.
        mDeduplicationDownloader = new DownloadFactoryDispatcher(this, deduplicationDownloader);
    }

    private void initFolders() {
        // The paths are fixed below the base directory; no directory is created here.
        mDownloadedFilesDir = new File(mBaseDir, "DownloadedFiles");
        mPartialDownloadDir = new File(mBaseDir, "PartiallyDownloadedFiles");
    }

    private void initRegistry() {
        // The registry is kept in Registry.store under the base directory, with a path factory
        // built from the base directory's absolute path.
        AtomicFileDataStore store = new AtomicFileDataStore(new File(mBaseDir, "Registry.store"));
        RelativePathFactory pathFactory = new RelativePathFactory(mBaseDir.getAbsolutePath());
        mRegistry = new ManifestRegistry(store, pathFactory);
    }

    @NonNull
    private IFileDownload createDeduplicatedFileDownload(@NonNull DeduplicationDownloader deduplicationDownloader, @NonNull String url, @NonNull String fileName,
                                                         long fileSize, @NonNull String downloadedFilePath, boolean allowCache) {
        // Outermost layer: the sub-download is only created from the shared deduplicator when the
        // provider is called.
        ManifestFileDownload.DownloadFactory subDownloadProvider = () -> deduplicationDownloader.getFileDownload(url, fileName, fileSize, downloadedFilePath, allowCache);
        // A random name per request gives each download its own temp file, even when two requests
        // are for the same file.
        File saveDownloadedFileAt = new File(mTempDir, UUID.randomUUID().toString());
        return new ManifestFileDownload(downloadedFilePath, saveDownloadedFileAt.getAbsolutePath(),
                fileSize, subDownloadProvider, mFileSystemExecutor, mCallbackQueue);
    }

    private void clearFolders() {
        // With any download token present the call does nothing, since running downloads may still
        // use the temp and partial files.
        if (!mDownloadTokens.isEmpty()) {
            return;
        }
        deleteFolderContent(mTempDir);
        deleteFolderContent(mPartialDownloadDir);
    }

    private void onCompleteDownload(UUID target) {
        // Example: with tokens A and B, finishing A leaves B and posts nothing; finishing B
        // empties the list and posts the delayed cleanup.
        mDownloadTokens.remove(target);
        // Once no download is running, the temporary folders are cleared after a delay
        if (mDownloadTokens.isEmpty()) {
            // The cleanup is delayed, then handed to the file-system executor, so it runs in order
            // with file work; if a download is running when the cleanup runs, the folders are
            // left alone and that download's completion posts a new cleanup.
            mCleanUpQueue.postDelayed(FOLDER_CLEANUP_DELAY, new TaskDispatcher(this, 0));
        }
    }

    @NonNull
    private Download startDownload(@NonNull ManifestProvider manifestProvider, @NonNull String filesDestinationFolderPath, Download.DownloadDelegate downloadDelegate, boolean allowCache) {
        // Each call gets its own session over the one shared deduplicating factory, with this
        // destination folder and cache flag.
        DownloadSession cacheEnabledDownloadProvider = new DownloadSession(mDeduplicationDownloader, filesDestinationFolderPath, allowCache);
        UUID target = UUID.randomUUID();
        // The token is added before start, so from here until the completion callback removes it,
        // clearFolders skips the cleanup.
        mDownloadTokens.add(target);
        // The completion lambda captures this download's own token, so only that entry is removed.
        Download download = new Download(manifestProvider, cacheEnabledDownloadProvider, () -> onCompleteDownload(target));
        download.start(downloadDelegate);
        return download;
    }

    @NonNull
    public Download startDownloadingManifest(@NonNull Manifest manifest, @NonNull String filesDestinationFolderPath, Download.DownloadDelegate downloadDelegate, boolean allowCache) {
        ManifestDelegateProvider manifestProvider = new ManifestDelegateProvider(new ManifestDelegateProvider.Delegate() {
            // Set by cancel; once set, start returns without calling completion.
            private boolean mCancelled;

            @Override
            public void start(ManifestProvider.Completion completion) {
                if (mCancelled) {
                    return;
                }
                // The manifest is already in memory, so it is registered as ephemeral and reported
                // as a success at once, with no network request.
                mRegistry.registerEphemeralManifest(manifest, filesDestinationFolderPath);
                completion.onComplete(manifest, true);
            }

            @Override
            public void cancel() {
                mCancelled = true;
            }
        });
        return startDownload(manifestProvider, filesDestinationFolderPath, downloadDelegate, allowCache);
    }

    @NonNull
    public Download startDownloadingManifest(@NonNull Manifest manifest, @NonNull String filesDestinationFolderPath, Download.DownloadDelegate downloadDelegate) {
        // Defaults allowCache to false.
        return startDownloadingManifest(manifest, filesDestinationFolderPath, downloadDelegate, false);
    }

    @Nullable
    public Download startDownloadingManifest(@NonNull String manifestUrl, @NonNull String manifestDestinationFilePath, @NonNull String filesDestinationFolderPath,
                                             Download.DownloadDelegate downloadDelegate, boolean allowCache) {
        // The manifest itself goes through the plain network factory, not the deduplication chain,
        // into a random temp file; a null download returns null before any token is added.
        IFileDownload manifestFileDownload = getFileDownloadFactory().getFileDownload(manifestUrl,
                new File(mTempDir, UUID.randomUUID().toString()).getAbsolutePath(), allowCache);
        if (manifestFileDownload == null) {
            return null;
        }
        ManifestDownload downloadExecutor = new ManifestDownload(manifestFileDownload,
                manifestUrl, manifestDestinationFilePath, mFileSystemExecutor, mCallbackQueue);
        ManifestProvider manifestProvider = new ManifestProvider() {
            @Override
            public void cancel() {
                downloadExecutor.cancel();
            }

            @Override
            public void start(Completion completion) {
                downloadExecutor.start((manifest, success) -> {
                    if (success) {
                        // The registry is only updated on success; the completion is forwarded in
                        // both cases.
                        mRegistry.registerManifestFromPath(manifestDestinationFilePath, filesDestinationFolderPath);
                    }
                    completion.onComplete(manifest, success);
                });
            }
        };
        return startDownload(manifestProvider, filesDestinationFolderPath, downloadDelegate, allowCache);
    }

    @Nullable
    public Download startDownloadingManifest(@NonNull String manifestUrl, @NonNull String manifestDestinationFilePath,
                                             @NonNull String filesDestinationFolderPath, Download.DownloadDelegate downloadDelegate) {
        return startDownloadingManifest(
                manifestUrl, manifestDestinationFilePath, filesDestinationFolderPath, downloadDelegate, false
        );
    }

    /**
     * Run by TaskDispatcher after the cleanup delay; it only hands the work on to the file-system
     * executor.
     */
    public static void cleanUpOnCompleteDownload(Fetch fetch) {
        fetch.scheduleFolderCleanUp();
    }

    public static void deleteDownloadFolders(Fetch fetch) {
        fetch.clearFolders();
    }

    public static IFileDownload createFileDownload(Fetch fetch, DeduplicationDownloader deduplicationDownloader,
                                                   String url, String fileName, long fileSize, String downloadedFilePath,
                                                   boolean allowCache) {
        return fetch.createDeduplicatedFileDownload(deduplicationDownloader, url, fileName, fileSize, downloadedFilePath, allowCache);
    }

    /**
     * Queuing on the file-system executor puts clearFolders after any file tasks already waiting
     * there.
     */
    private void scheduleFolderCleanUp() {
        mFileSystemExecutor.execute(new RunnableDispatcher(this, 0));
    }
}
