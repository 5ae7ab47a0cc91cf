/*
 * Creates file downloads that go through the URL download queue. Each is wrapped in a retrying
 * download that asks the lambda for a fresh queue download, built with whatever timeout it passes,
 * and is given the background queue.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.interfaces.RunnableQueue;

public class FileDownloadFactory implements IFileDownloadFactory {
  private final IUrlDownloadQueue mDownloadQueue;
  private final RunnableQueue mBackgroundQueue;

  public FileDownloadFactory(IUrlDownloadQueue downloadQueue, RunnableQueue backgroundQueue) {
    mDownloadQueue = downloadQueue;
    mBackgroundQueue = backgroundQueue;
  }
        public IFileDownload getFileDownload(String remoteUrl, String destinationPath, boolean prioritized) {
          RetryingFileDownload.TimeoutFileDownloadFactory factory = timeout -> new DownloadQueueFileDownload(remoteUrl, timeout, destinationPath, mDownloadQueue, prioritized);
          return new RetryingFileDownload(factory, mBackgroundQueue);
        }
}
