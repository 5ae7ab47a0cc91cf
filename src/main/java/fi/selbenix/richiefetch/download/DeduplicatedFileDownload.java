/*
 * Per-caller handle onto a shared download. It keeps the caller's destination path and listener,
 * and hands the real start and cancel work to functions set by its creator. Each function runs at
 * most once, and a handle cancelled before start never runs its start function.
 */
package fi.selbenix.richiefetch.download;

public class DeduplicatedFileDownload implements IFileDownload {
  private final String mDestinationPath;
  public FileDownloadListener mListener;
  @FunctionalInterface public interface CancelFunction { void invoke(DeduplicatedFileDownload download); }
  private CancelFunction mCancelFunction;
  @FunctionalInterface public interface StartFunction { void invoke(FileDownloadListener listener); }
  private StartFunction mStartFunction;
  private boolean mIsCancelled;

  public DeduplicatedFileDownload(String destinationPath) {
    mDestinationPath = destinationPath;
  }

  public void cancel() {
    mIsCancelled = true;
    if (mCancelFunction != null) {
      mCancelFunction.invoke(this);
      // Cleared after the call, so a repeated cancel only sets the flag again.
      mCancelFunction = null;
    }
  }

  public void start(FileDownloadListener listener) {
    if (mIsCancelled) { return; }
    mListener = listener;

    if (mStartFunction != null) {
      mStartFunction.invoke(listener);
      mStartFunction = null;
    }
  }

  public String destinationPath() { return mDestinationPath; }
  public boolean isCancelled() { return mIsCancelled; }

  public void setCancelFunction(CancelFunction cancelFunction) {
    mCancelFunction = cancelFunction;
  }

  public void setStartFunction(StartFunction startFunction) {
    mStartFunction = startFunction;
  }
}
