package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.richiefetch.manifest.ManifestRegistry;

import java.util.concurrent.Executor;

/**
 * Before a manifest file is downloaded, looks for a copy with the same hash id that an earlier
 * registered manifest already put on disk, and copies it; only when there is none does the file
 * come from the given factory.
 */
public class DiskCheckingFileDownloadFactory implements IManifestFileDownloadFactory {
    private final IManifestFileDownloadFactory mFileDownloadFactory;
    private final ManifestRegistry mRegistry;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;

    public DiskCheckingFileDownloadFactory(IManifestFileDownloadFactory fileDownloadFactory, ManifestRegistry registry,
                                           Executor fileSystemExecutor, RunnableQueue callbackQueue) {
        mFileDownloadFactory = fileDownloadFactory;
        mRegistry = registry;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    @Override
    public IFileDownload getFileDownload(String url, String fileName, long fileSize, String downloadedFilePath, boolean allowCache) {
        // The fallback is built before knowing whether a copy on disk will serve the file.
        // fileName is the hash id, so it is also the key for the registry lookup.
        IFileDownload fallback = mFileDownloadFactory.getFileDownload(url, fileName, fileSize, downloadedFilePath, allowCache);
        // Every path the registry holds for the hash id is handed over, and the copy must land at
        // downloadedFilePath.
        return new DiskCheckingManifestDownload(mRegistry.potentialPathsForHashId(fileName), downloadedFilePath, fallback,
                mFileSystemExecutor, mCallbackQueue);
    }
}
