/*
 * Mutable progress record for one file, holding its current state as one of the three int
 * constants and the bytes received so far.
 */
package fi.selbenix.richiefetch.download;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FileDownloadState {
  public int downloadState;
  public long totalBytesReceived = 0;

  @Retention(RetentionPolicy.SOURCE)
  public @interface DownloadState {}
  public static final int CHECKING_DISK = 0;
  public static final int DOWNLOADING = 1;
  public static final int FINISHED = 2;
}
