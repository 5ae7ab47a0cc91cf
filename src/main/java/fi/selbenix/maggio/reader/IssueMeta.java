package fi.selbenix.maggio.reader;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.loading.Factory;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * The older name of a {@link LibraryIssue}, kept for the deprecated IssueMeta path of
 * {@link Maggio}: a library issue without native rendering, preplaced ad switching or
 * crosswords.
 */
@Deprecated
public class IssueMeta extends LibraryIssue {
    public IssueMeta(String issueID, File basePath, AdManager adManager, Factory factory, Executor fileSystemExecutor) {
        // The null and the two false arguments leave off the features a LibraryIssue adds beyond
        // this older path.
        super(issueID, basePath, adManager, factory, fileSystemExecutor, null, false, false);
    }
}
