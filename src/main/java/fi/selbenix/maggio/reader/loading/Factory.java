/*
 * Holds the engine-wide rule engine, ad manager, download queue and file system executor, and
 * passes them along with a caller's per-issue values into each new IssueLoadContext. Every context
 * it creates shares these four objects. A failed construction is logged and turned into a null
 * result, so callers must check for null.
 */
package fi.selbenix.maggio.reader.loading;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.maggio.reader.rendering.RuleEngine;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Creates the load contexts of issues with the engine's shared rule engine, ad manager, download
 * queue and file system executor.
 */
public class Factory {
    /**
     * The same four instances are passed to every context this factory creates.
     */
    private final RuleEngine mRuleEngine;
    private final AdManager mAdManager;
    private final IUrlDownloadQueue mUrlDownloadQueue;
    private final Executor mFileSystemExecutor;

    public Factory(RuleEngine ruleEngine, AdManager adManager, IUrlDownloadQueue urlDownloadQueue, Executor fileSystemExecutor) {
        mRuleEngine = ruleEngine;
        mAdManager = adManager;
        mUrlDownloadQueue = urlDownloadQueue;
        mFileSystemExecutor = fileSystemExecutor;
    }

    /**
     * Returns null when the context can't be created (its working directories can't be made).
     */
    public IssueLoadContext createIssueLoadContext(String issueID, URL archiveURL, long archiveDownloadSize,
                                                   int archiveVersion, boolean archiveDataNeedsProcessing, URL metadataURL,
                                                   long metadataDownloadSize, int metadataVersion, boolean metadataNeedsProcessing,
                                                   File metadataXMLPath, File partialIssueJSONPath, File downloadDestinationDirectory,
                                                   File extractionDirectory, File adsContainerDir,
                                                   CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener) {
        // Only IllegalStateException from the constructor becomes null; any other exception
        // reaches the caller.
        try {
            return new IssueLoadContext(mRuleEngine, mAdManager, issueID, archiveURL, archiveDownloadSize, archiveVersion,
                    archiveDataNeedsProcessing, metadataURL, metadataDownloadSize, metadataVersion, metadataNeedsProcessing,
                    metadataXMLPath, partialIssueJSONPath, downloadDestinationDirectory, extractionDirectory, adsContainerDir,
                    mUrlDownloadQueue, mFileSystemExecutor, commonBitmapManagerInfoLoadListener);
        } catch (IllegalStateException e) {
            Log.error("Unable to create issue load context", e);
            return null;
        }
    }
}
