/*
 * Runs the app-wide download-and-open workflow for catalog issues: each request becomes a
 * DownloadTask tracked per UUID, and the task moves through loading or creating a LibraryIssue,
 * fetching download info, downloading, processing and preparing for presentation. Progress, pause,
 * error, completion and ready states go out as local broadcasts keyed by EXTRA_UUID, while the
 * caller's DownloadCallbacks and the configured EventListener receive lifecycle events. A task's
 * presence in mTasks marks the issue as busy, and every terminal path (ready, cancel, error)
 * removes it. configure must run before download or deleteIssue, because those paths dereference
 * the collaborators it stores. Public entry points expect the main thread; library callbacks may
 * arrive on other threads.
 */
package fi.selbenix.editions.internal.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.IOUtils;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.editions.R;
import fi.selbenix.editions.internal.catalog.IssueCatalog;
import fi.selbenix.editions.internal.catalog.MaggioIssue;
import fi.selbenix.editions.internal.entitlements.DistDownloadInfo;
import fi.selbenix.editions.internal.entitlements.DistDownloadInfoNetworkGateway;
import fi.selbenix.editions.internal.entitlements.DistDownloadInfoProvider;
import fi.selbenix.editions.internal.entitlements.DistDownloadInfoProviderHolder;
import fi.selbenix.editions.internal.event.AnalyticsEventWriter;
import fi.selbenix.editions.internal.util.DataStorage;
import fi.selbenix.editions.internal.util.LoadDelegateSupport;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.editions.internal.util.NoOpDataProcessor;
import fi.selbenix.maggio.reader.LibraryIssue;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.loading.CryptorDataProcessor;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.loading.DownloadErrorException;
import fi.selbenix.maggio.reader.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * A single shared instance through the enum; all per-issue state lives in its maps, keyed by issue
 * UUID.
 */
public enum IssueDownloader {
  INSTANCE;

  /**
   * One set of callbacks per download request. The task holds it only through a WeakReference, so
   * a listener the caller no longer references is silently skipped.
   */
  public interface DownloadCallbacks {
    void onIssueReady(UUID issueGuid, Intent issueIntent);
    void onDownloadProcessFinished(UUID issueGuid, Boolean success, Throwable throwable);
    void onIssueDownloadFailedWithNoEntitlements(UUID issueGuid);
  }

  /**
   * Sent through LocalBroadcastManager, so they reach only receivers in this app process; each one
   * carries EXTRA_UUID as the issue UUID string.
   */
  public static final String ACTION_DOWNLOAD_PROGRESS_CHANGE = "fi.selbenix.maggio.library" +
      ".intent.action.DOWNLOAD_PROGRESS_CHANGE";
  public static final String ACTION_DOWNLOAD_COMPLETED = "fi.selbenix.maggio.library" +
      ".intent.action.DOWNLOAD_COMPLETED";
  public static final String ACTION_DOWNLOAD_STARTING = "fi.selbenix.maggio.library" +
      ".intent.action.DOWNLOAD_STARTING";
  public static final String ACTION_PAUSE = "fi.selbenix.maggio.library" +
      ".intent.action.PAUSE";
  public static final String ACTION_ISSUE_READY = "fi.selbenix.maggio.library" +
      ".intent.action.ISSUE_READY";
  public static final String ACTION_ERROR = "fi.selbenix.maggio.library" +
      ".intent.action.ISSUE_OPEN_FAILED";

  /**
   * EXTRA_PROGRESS holds a whole percentage or NO_PROGRESS. The byte extras are written as floats,
   * because postDownloadProgressBroadcast takes float parameters.
   */
  public static final String EXTRA_PROGRESS = "fi.selbenix.maggio.library" +
      ".intent.extra.PROGRESS";
  public static final String EXTRA_PROGRESS_DOWNLOADED_BYTES = "fi.selbenix.maggio" +
      ".library.intent.extra.PROGRESS_DOWNLOADED_BYTES";
  public static final String EXTRA_PROGRESS_EXPECTED_BYTES = "fi.selbenix.maggio" +
      ".library.intent.extra.PROGRESS_EXPECTED_BYTES";
  public static final String EXTRA_UUID = "fi.selbenix.maggio.library.intent.extra.UUID";
  public static final String EXTRA_DOWNLOAD_SPEED_STRING = "fi.selbenix.maggio.library" +
      ".intent.extra.DOWNLOAD_SPEED_STRING";
  public static final String EXTRA_PREPARED_FOR_PRESENTATION = "fi.selbenix.maggio.library" +
      ".intent.extra.PREPARED_FOR_PRESENTATION";
  public static final String EXTRA_MESSAGE = "fi.selbenix.maggio.library" +
      ".intent.extra.MESSAGE";

  /**
   * Sent with the starting broadcast, and in progress broadcasts when the expected size is not
   * positive.
   */
  private static final int NO_PROGRESS = -1;

  private Context mContext;
  private LocalBroadcastManager mBroadcastManager;
  private MaggioConfigurator mMaggioConfigurator;
  /**
   * Set in the constructor to the UI executor; library deletion, re-creation after a failed load
   * and ad container deletion are posted through it.
   */
  public Executor mMainThreadExecutor;

  private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

  private StorageOption mStorageLocation;

  /**
   * Holding an entry means the issue is downloading or processing: download() rejects a second
   * request while it exists, and onLibraryIssue and the notify methods drop events once it is
   * gone.
   */
  private final ConcurrentHashMap<UUID, DownloadTask> mTasks = new ConcurrentHashMap<>();
  /**
   * Time in milliseconds of the last progress broadcast per issue, used for the 250 ms throttle.
   * Cleared on cancel and on ready, so the next run's first update posts at once.
   */
  private final Map<UUID, Long> mLastNotificationPostDates = new HashMap<>();
  /**
   * LibraryIssue objects already created or loaded, which submitDownload reuses instead of loading
   * from disk again.
   */
  private final Map<UUID, LibraryIssue> mIssues = new HashMap<>();
  /**
   * Issues with a download-info request in flight. Removing an id here, on cancel or delete, makes
   * the later reply be ignored.
   */
  private final Set<UUID> mIssuesWaitingForDownloadInformation = new HashSet<>();
  /**
   * Fetched on the first download() call rather than in configure.
   */
  private DistDownloadInfoProvider mDownloadInfoProvider;

  private IssueCatalog mIssueCatalog;
  private ConfigProvider mConfigProvider;
  private EventListener mEventListener;
  private ErrorHandler mErrorHandler;
  private final AnalyticsEventWriter mAnalyticsListener = AnalyticsEventWriter.INSTANCE;

  IssueDownloader() {
    mMainThreadExecutor = ExecutorPool.INSTANCE.getUiExecutor();
  }

  /**
   * Formats a speed for EXTRA_DOWNLOAD_SPEED_STRING. For example, 512000 B/s becomes 500 kB/s, and
   * 2097152 B/s becomes 2.0 MB/s. Exactly 1024 kB/s stays in kB because the test is strictly
   * greater; zero or negative speeds give an empty string.
   */
  private static String getDownloadSpeedString(double bytesPerSecond) {
    String downloadSpeed = "";
    if (bytesPerSecond > 0) {
      double bytesPerSecondInKiloBytes = bytesPerSecond / 1024.0;
      if (bytesPerSecondInKiloBytes > 1024.0) {
        double bytesPerSecondInMegaBytes = bytesPerSecondInKiloBytes / 1024.0;
        downloadSpeed = String.format(Locale.US, "%.1f", bytesPerSecondInMegaBytes) + " MB/s";
      } else {
        downloadSpeed = String.format(Locale.US, "%.0f", bytesPerSecondInKiloBytes) + " kB/s";
      }
    }
    return downloadSpeed;
  }

  /**
   * Unlike deleteLibraryIssue, the library deletion runs directly on the calling thread. mTasks is
   * not touched, so running tasks stay registered.
   */
  public void deleteAllIssues() {
    for (UUID uuid : mIssues.keySet()) {
      mIssuesWaitingForDownloadInformation.remove(uuid);
      LibraryIssue libraryIssue = mIssues.get(uuid);
      Maggio.getInstance().deleteLibraryIssue(libraryIssue);
    }
    mIssues.clear();
  }

  /**
   * The map entry is removed at once while the library deletion is posted, so a following
   * submitDownload will not reuse the old object. Removing the id from the waiting set discards
   * any pending download-info reply.
   */
  private void deleteLibraryIssue(UUID issueGuid) {
    mIssuesWaitingForDownloadInformation.remove(issueGuid);
    LibraryIssue libraryIssue = mIssues.get(issueGuid);
    if (libraryIssue != null) {
      mMainThreadExecutor.execute(() -> Maggio.getInstance().deleteLibraryIssue(libraryIssue));
      mIssues.remove(issueGuid);
    }
  }

  /**
   * Used when loading existing data fails, or when a file is missing during load, to replace the
   * cached LibraryIssue with a freshly created one in the same directory.
   */
  private void deleteIssueDirAndDownload(File downloadDir, UUID issueUuid, String issueGuid,
                                         ContentValues issueContentValues) {
    deleteLibraryIssue(issueUuid);
    // Posted after the deletion, so the fresh issue is created once the old one is gone.
    mMainThreadExecutor.execute(() -> downloadNewIssue(downloadDir, issueUuid, issueGuid, issueContentValues));
  }

  /**
   * mkdirs also returns false when the directory already exists, so the warning does not by itself
   * mean failure. The new issue then goes through onLibraryIssue like any other.
   */
  private void downloadNewIssue(File downloadDir, UUID issueUuid, String issueGuid,
                                ContentValues issueContentValues) {
    if (!downloadDir.mkdirs()) {
      Log.warn("Could not create directory: " + downloadDir);
    }

    LibraryIssue libraryIssue = Maggio.getInstance().createLibraryIssue(
        issueGuid,
        downloadDir
    );
    onLibraryIssue(issueUuid, libraryIssue, issueContentValues);
  }

  /**
   * The directory is deleted in the background when it exists. Otherwise the completion runs
   * immediately on the calling thread. The ads container deletion is posted in both cases.
   */
  public void cleanIssueDownloadDir(Context context, String guid, final AdManager adManager, final IOUtils.DeleteCompletion deleteCompletion) {
    File targetDir = DataStorage.issueDownloadDir(context, mStorageLocation, guid);
    if (targetDir != null && targetDir.exists()) {
      IOUtils.deleteDirQuietlyInBackground(targetDir, deleteCompletion);
    } else {
      if (deleteCompletion != null) {
        deleteCompletion.onDeletionCompleted();
      }
    }
    File adContainerDir = new File(targetDir, "ads");
    mMainThreadExecutor.execute(() -> adManager.deleteContainer(adContainerDir));
  }

  /**
   * Stores the collaborators for the singleton's lifetime. Later calls replace them, and the
   * supplied context is held for as long as the enum lives.
   */
  public void configure(@NonNull Context context,
                        @NonNull StorageOption storageOption,
                        @NonNull IssueCatalog issueCatalog,
                        @NonNull ConfigProvider configProvider,
                        @NonNull EventListener eventListener,
                        @NonNull ErrorHandler errorHandler,
                        @NonNull MaggioConfigurator maggioConfigurator) {
    mContext = context;
    mBroadcastManager = LocalBroadcastManager.getInstance(context);
    mStorageLocation = storageOption;
    mIssueCatalog = issueCatalog;
    mConfigProvider = configProvider;
    mEventListener = eventListener;
    mErrorHandler = errorHandler;
    mMaggioConfigurator = maggioConfigurator;
  }

  /**
   * Entry point for a download. It makes sure the reader library is set up and then starts a task,
   * unless one already exists for the UUID. In that case the listener gets a failure at once and
   * the running task continues.
   */
  @MainThread
  public void download(@NonNull UUID issueUuid, @NonNull DownloadCallbacks listener) {
    Assertions.assertMainThread();

    mMaggioConfigurator.ensureMaggio();

    if (mDownloadInfoProvider == null) {
      mDownloadInfoProvider = DistDownloadInfoProviderHolder.INSTANCE.getDownloadInfoProvider();
    }

    Log.debug("uri: " + issueUuid + ", listener: " + listener);

    DownloadTask task = mTasks.get(issueUuid);
    if (task == null) {
      startDownload(issueUuid, listener);
    } else {
      Log.warn("Issue is already downloading: " + issueUuid);
      listener.onDownloadProcessFinished(issueUuid, Boolean.FALSE, new Exception("Issue already being downloaded/processed"));
    }
  }

  /**
   * The catalog is marked as not on disk before anything else. A running task is cancelled (pause
   * broadcast, task removed) before the library issue is dropped.
   */
  @MainThread
  public void deleteIssue(@NonNull UUID issueUuid) {
    mIssueCatalog.updateOnDiskStateForIssue(issueUuid, false, false, null);
    DownloadTask task = mTasks.get(issueUuid);
    if (task == null) {
      deleteLibraryIssue(issueUuid);
    } else {
      cancelDownloadTaskAndNotify(issueUuid, task);
      deleteLibraryIssue(issueUuid);
    }
  }

  /**
   * With deleteData true the issue's data is removed and onDownloadCancelled fires; with false the
   * data stays and onProcessingStopped fires.
   */
  @MainThread
  public void cancelDownload(@NonNull UUID issueGuid, boolean deleteData) {
    Assertions.assertMainThread();
    cancelDownload(issueGuid, deleteData, false);
  }

  /**
   * @return True if the given issue is downloading or processing.
   */
  @MainThread
  public boolean isIssueDownloading(@NonNull UUID issueGuid) {
    Assertions.assertMainThread();
    DownloadTask task = mTasks.get(issueGuid);
    return task != null;
  }

  /**
   * The task is removed from mTasks by cancelDownloadTaskAndNotify before deleteIssue runs, so
   * deleteIssue takes its no-task branch and only drops the library issue. When no task is found,
   * the error path still broadcasts ACTION_ERROR, and onDownloadProcessFinished returns early
   * because task is null.
   */
  private void cancelDownload(@NonNull UUID issueGuid, boolean deleteData, final boolean isError) {
    Assertions.assertMainThread();

    mLastNotificationPostDates.remove(issueGuid);
    DownloadTask task = mTasks.get(issueGuid);
    if (task != null) {
      cancelDownloadTaskAndNotify(issueGuid, task);

      if (deleteData) {
        deleteIssue(issueGuid);
      }

      if (deleteData) {
        mEventListener.onDownloadCancelled(task.issueValues);
      } else {
        mEventListener.onProcessingStopped(task.issueValues);
      }

    } else {
      Log.warn("could not find task to be cancelled, uri: " + issueGuid);
    }
    if (isError) {
      notifyDownloadError(issueGuid);
      onDownloadProcessFinished(task, Boolean.FALSE, new Exception("Download cancelled because an error."));
    }
    onDownloadProcessFinished(task, Boolean.TRUE, null);
  }

  /**
   * The order matters: leaving the waiting set first makes an in-flight download-info reply be
   * ignored. Then the library issue is cancelled, a pause is broadcast and the task is forgotten.
   */
  private void cancelDownloadTaskAndNotify(UUID issueGuid, DownloadTask task) {
    mIssuesWaitingForDownloadInformation.remove(issueGuid);
    cancelDownload(task);
    notifyDownloadPaused(issueGuid);
    mTasks.remove(issueGuid);
  }
  /**
   * The STARTING broadcast goes out even when the catalog has no such issue. The task is
   * registered in mTasks before submitDownload, because onLibraryIssue looks it up and stops if it
   * is missing. The "guid" value is the UUID string, so later lookups by guid and by directory
   * name agree.
   */
  private void startDownload(@NonNull UUID uuid, @NonNull DownloadCallbacks listener) {
    ContentValues issueContentValues = new ContentValues();
    final MaggioIssue issue = mIssueCatalog.issue(uuid);
    boolean issueFound = issue != null;
    notifyDownloadStarting(uuid);
    if (issueFound) {
      issueContentValues.put("package_version", issue.getPackageVersion());
      issueContentValues.put("metadata_version", issue.getMetadataVersion());
      issueContentValues.put("name", issue.getName());
      issueContentValues.put("product_name", issue.getProductName());
      issueContentValues.put("guid", uuid.toString());
      issueContentValues.put("is_available_free", issue.isAvailableFree());
      issueContentValues.put("product_tag", issue.getProductTag());
      issueContentValues.put("product", issue.getProduct());
      issueContentValues.put("organization_tag", issue.getOrganizationTag());

      DownloadTask downloadTask = new DownloadTask(uuid, issueContentValues, listener);

      mTasks.put(uuid, downloadTask);
      submitDownload(downloadTask);
    } else {
      Log.error("no such issue to download, uri: " + uuid);
      listener.onDownloadProcessFinished(uuid, Boolean.FALSE, new Exception("Issue not found"));
    }
  }

  private void notifyDownloadStarting(final UUID uuid) {
    Log.debug("");
    Intent intent = new Intent(ACTION_DOWNLOAD_STARTING)
        .putExtra(EXTRA_UUID, uuid.toString())
        .putExtra(EXTRA_PROGRESS, NO_PROGRESS);
    mBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Builds the localized generic open-error message; exception details are appended only in debug
   * builds. A null exception, as from handleIssueOpeningError, gives an empty detail.
   */
  private void notifyError(DownloadTask task, Exception exception) {
    String exceptionDetail = "";
    if (mConfigProvider.isDebug() && exception != null) {
      // Show exception details only in debug mode
      exceptionDetail = " (" + exception.toString() + ")";
    }
    notifyError(task, mLocaleContext.getString(R.string.ui_error_generic_issue_open_error,
        exceptionDetail));
  }

  private void notifyError(DownloadTask task, String errorMessage) {
    Log.debug("");
    Intent intent = new Intent(ACTION_ERROR)
        .putExtra(EXTRA_MESSAGE, errorMessage)
        .putExtra(EXTRA_UUID, task.issueId.toString());
    mBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Resolves the LibraryIssue in one of four ways. An existing directory with a cached object
   * reuses it. An existing directory without one loads it from disk asynchronously. When no
   * directory can be determined, the task is cancelled with an error. Otherwise the cached object
   * is reused after creating the directory, or a new issue is created.
   */
  private void submitDownload(DownloadTask task) {
    final UUID issueUuid = task.issueId;
    final ContentValues issueContentValues = task.issueValues;
    String issueGuid = issueContentValues.getAsString("guid");
    final File downloadDir = DataStorage.issueDownloadDir(mContext, mStorageLocation, issueUuid.toString());

    // check if this library issue has previously been created
    LibraryIssue libraryIssue = mIssues.get(issueUuid);

    if (downloadDir != null && downloadDir.exists()) {
      Log.debug("loading libraryIssue from existing data");
      if (libraryIssue != null) {
        onLibraryIssue(issueUuid, libraryIssue, issueContentValues);
      } else {
        // Asynchronous; on success the loaded issue continues through onLibraryIssue, as the other
        // branches do.
        Maggio.getInstance().loadLibraryIssue(
            issueGuid,
            downloadDir,
            new Maggio.LibraryIssueAdditionListener() {
              @Override
              public void onLoadedLibraryIssue(Maggio maggio, LibraryIssue issue, File libraryIssueRoot) {
                onLibraryIssue(issueUuid, issue, issueContentValues);
              }

              @Override
              public void onFailedLoadingLibraryIssue(Maggio maggio, String issueId, File libraryIssueRoot, Exception error) {
                Log.error("issueID: " + issueId + ", filePath: " + libraryIssueRoot, error);
                // After the redownload has been posted, the same task is still reported to its
                // listener as a failure.
                deleteIssueDirAndDownload(downloadDir, issueUuid, issueGuid, issueContentValues);
                mEventListener.onDownloadFailed(task.issueValues);
                onDownloadProcessFinished(task, Boolean.FALSE, error);
              }
            }
        );
      }
    } else {
      Log.debug("no previous issue directory, create");
      // If downloadDir is null, the download is cancelled with an error.
      if (downloadDir == null) {
        Log.error("no download directory for issue: " + issueUuid);
        cancelDownload(issueUuid, false, true);
      } else if (libraryIssue != null) {
        if (!downloadDir.mkdirs()) {
          Log.warn("Could not create directory: " + downloadDir);
        }

        onLibraryIssue(issueUuid, libraryIssue, issueContentValues);
      } else {
        downloadNewIssue(downloadDir, issueUuid, issueGuid, issueContentValues);
      }
    }
  }

  /**
   * The IV from the download info wins; the configured IV is the fallback when that one is null or
   * empty.
   */
  private String getDataEncryptionIv(DistDownloadInfo downloadInfo) {
    String iv = downloadInfo.getDataIv();
    if (TextUtils.isEmpty(iv)) {
      iv = mConfigProvider.dataEncryptionIv();
    }
    return iv;
  }

  private String getDataEncryptionKey() {
    return mConfigProvider.dataEncryptionKey();
  }

  /**
   * Only acts while the task is registered, so a ready signal after cancellation is only logged.
   * The task is removed last, which ends the busy state that isIssueDownloading reports.
   */
  private void notifyIssueReady(final UUID uuid, final LibraryIssue libraryIssue) {
    Log.debug("notifyIssueReady for " + uuid);

    mLastNotificationPostDates.remove(uuid);

    DownloadTask task = mTasks.get(uuid);
    if (task != null) {
      writeEventIssueReady(task.issueValues);

      // Set again here because onLibraryIssue can reach this method directly for an
      // already-prepared issue, without passing through startPreparingForPresentation.
      libraryIssue.setCustomMaximumZoomFactor(mConfigProvider.issueMaxZoomFactor());

      // persist status
      mIssueCatalog.updateOnDiskStateForIssue(uuid, true, true, new Date());

      // notify
      Log.debug("sending issue ready broadcast");
      Intent intent = new Intent(ACTION_ISSUE_READY)
          .putExtra(EXTRA_UUID, task.issueId.toString());
      mBroadcastManager.sendBroadcast(intent);
      DownloadCallbacks listener = task.listener.get();

      if (listener != null) {
        Log.debug("notifying onIssueReady ");
        // notify the issue was created successfully
        Intent libraryIssueIntent = libraryIssue.intentForReadingActivity(mContext, mAnalyticsListener);
        // The listener receives the reading-activity intent first and then the success result.
        listener.onIssueReady(uuid, libraryIssueIntent);
        Log.debug("notifying onDownloadProcessFinished");
        listener.onDownloadProcessFinished(uuid, Boolean.TRUE, null);
      } else {
        Log.warn("not notifying about issue ready, listener already released");
      }
      mTasks.remove(uuid);
    } else {
      Log.warn("there was no task for uri: " + uuid);
    }
  }

  /**
   * Null-safe, because callers such as cancelDownload may pass a task that was never found.
   */
  private void onDownloadProcessFinished(DownloadTask t, Boolean success, Throwable throwable) {
    if(t == null) {
      return;
    }
    DownloadCallbacks listener = t.listener.get();
    if (listener != null) {
      Log.debug("notifying onDownloadProcessFinished");
      listener.onDownloadProcessFinished(t.issueId, success, throwable);
    } else {
      Log.warn("not notifying about issue ready, listener already released");
    }
  }

  /**
   * Attaches the load delegate and then picks the next step from the issue's current state. Only
   * the first LibraryIssue seen for a UUID is cached in mIssues, but the task always points to the
   * one passed in.
   */
  private void onLibraryIssue(UUID uuid, final LibraryIssue libraryIssue, ContentValues contentValues) { // also called from callback thread
    Log.debug("onLibraryIssue: " + libraryIssue + ", values: " + contentValues);

    final DownloadTask task = mTasks.get(uuid);
    if (task == null) {
      Log.warn("libraryIssue received but task already removed, issueUri: " + uuid);
      return;
    }

    if (!mIssues.containsKey(uuid)) {
      mIssues.put(uuid, libraryIssue);
    }

    task.mLibraryIssue = libraryIssue;

    final UUID issueUuid = uuid;
    final String issueGuid = uuid.toString();
    // Kept for the missing-file reload in libraryIssueLoadFailed.
    final File issueDownloadDir = DataStorage.issueDownloadDir(mContext, mStorageLocation, issueGuid);

    libraryIssue.setLoadDelegate(new LoadDelegateSupport() {
      @Override
      public DataProcessor dataProcessorForLibraryIssue(LibraryIssue libraryIssue, boolean isDownload) {
        if (task.downloadInfo == null) {
          return NoOpDataProcessor.INSTANCE;
        }

        String encryptedFileSigningKey = task.downloadInfo.getDecryptKey();
        String fileSigningKeyIV = task.downloadInfo.getIv();

        // The literal text "null" is treated like a missing IV.
        if (TextUtils.isEmpty(fileSigningKeyIV) || fileSigningKeyIV.equals("null")) {
          // No per-file IV: use the key as is with the data encryption IV
          String dataEncryptionIv = getDataEncryptionIv(task.downloadInfo);
          if (TextUtils.isEmpty(dataEncryptionIv) || dataEncryptionIv.equals("null")) {
            throw new IllegalStateException("no dataEncryptionIV in who-am-i data");
          }
          return CryptorDataProcessor.newAESNoPaddingDecryptor(dataEncryptionIv,
              encryptedFileSigningKey);
        }

        // The first branch has already returned for an empty IV, so only an empty key can reach
        // this check.
        if (TextUtils.isEmpty(encryptedFileSigningKey) || TextUtils.isEmpty(fileSigningKeyIV)) {
          // Preview may not have file encryption
          if (mConfigProvider.isPreview()) {
            return NoOpDataProcessor.INSTANCE;
          } else {
            throw new IllegalStateException("no encryption keys in issue data for non preview app");
          }
        }

        String dataEncryptionKey = getDataEncryptionKey();
        String dataEncryptionIv = getDataEncryptionIv(task.downloadInfo);

        String fileSigningKey = null;

        // The hex key is decrypted with the configured key and the per-file IV, then hex-encoded
        // again for the decryptor, which itself uses the data IV.
        if (!TextUtils.isEmpty(dataEncryptionIv) && !TextUtils.isEmpty(dataEncryptionKey)) {
          byte[] encryptedFileSigningKeyBytes = StringUtils.hexStringToByteArray(encryptedFileSigningKey);
          byte[] decryptedFileSigningKeyBytes = StringUtils.decryptBytes(encryptedFileSigningKeyBytes, dataEncryptionKey, fileSigningKeyIV);

          fileSigningKey = StringUtils.byteArrayToHexString(decryptedFileSigningKeyBytes);
        } else {
          throw new IllegalStateException("no encryption keys in who-am-i data");
        }

        return CryptorDataProcessor.newAESNoPaddingDecryptor(dataEncryptionIv, fileSigningKey);
      }

      @Override
      public void libraryIssueStartedDownload(LibraryIssue libraryIssue) {
        Log.debug("libraryIssueStartedDownload");
        mEventListener.onDownloadBegan(task.issueValues);
      }

      @Override
      public void libraryIssueDownloadCompleted(LibraryIssue libraryIssue) {
        notifyDownloadCompleted(issueUuid);
      }

      @Override
      public void libraryIssueDownloadProgressed(LibraryIssue libraryIssue, long downloadedBytes, long expectedBytes) {
        notifyDownloadProgressed(issueUuid, downloadedBytes, expectedBytes, libraryIssue.getLoadState().getCurrentDownloadSpeed(), libraryIssue.isPreparedForPresentation());
      }

      @Override
      public void libraryIssueFinishedProcessing(LibraryIssue libraryIssue) {
        mEventListener.onProcessingCompleted(task.issueValues);
      }

      // The catalog is marked on disk before preparation starts, so a preparation failure still
      // follows an on-disk mark; that failure path then cancels with data deletion.
      @Override
      public void libraryIssueReadyForPresentationPreparation(LibraryIssue libraryIssue) {
        mIssueCatalog.updateOnDiskStateForIssue(issueUuid, true, true, new Date());
        startPreparingForPresentation(task, issueUuid, libraryIssue);
      }

      // A missing file as the cause triggers a fresh re-creation and returns without an error
      // broadcast. With no load state, or when downloading had finished, the data is kept and the
      // task is cancelled with an error. Otherwise the data is deleted, unless the error is a
      // DownloadErrorException. Both cancel paths end with the generic error broadcast.
      @Override
      public void libraryIssueLoadFailed(LibraryIssue libraryIssue, Exception error) {
        if (error != null && error.getCause() instanceof FileNotFoundException) {
          deleteIssueDirAndDownload(issueDownloadDir, issueUuid, issueGuid, contentValues);
          return;
        }

        if (libraryIssue.getLoadState() == null || libraryIssue.getLoadState().isDoneDownloading()) {
          Log.warn("libraryIssueLoadFailed, already downloaded, ignoring error, libraryIssue: " + libraryIssue, error);
          cancelDownload(issueUuid, false, true);
        } else {
          Log.error("libraryIssueLoadFailed, not downloaded, deleting data, libraryIssue: " + libraryIssue + ", " + error);
          boolean deleteDataIfCancelled = !(error instanceof DownloadErrorException);
          cancelDownload(issueUuid, deleteDataIfCancelled, false);
        }

        notifyError(task, error);
      }

      @Override
      public void libraryIssueResumedDownload(LibraryIssue libraryIssue) {
        mEventListener.onDownloadResumed(task.issueValues);
      }
    });

    // The checks run from the most advanced state to the least. An issue that is currently
    // loading, or has no startable, continuable or processable step, is treated as an opening
    // error.
    if (libraryIssue.isPreparedForPresentation()) {
      Log.debug("onLibraryIssue: isPreparedForPresentation == true");
      notifyIssueReady(uuid, libraryIssue);
    } else if (libraryIssue.isReadyToBePreparedForPresentation()) {
      Log.debug("onLibraryIssue: isReadyToBePreparedForPresentation");
      startPreparingForPresentation(task, uuid, libraryIssue);
    } else if (libraryIssue.isLoading() == false) {
      if (libraryIssue.isDownloadStartable()) {
        startDownload(task);
      } else if (libraryIssue.isDownloadContinuable()) {
        continueDownload(task);
      } else if (libraryIssue.isProcessingContinuable()) {
        libraryIssue.continueProcessing();
        mEventListener.onProcessingResumed(task.issueValues);
      } else {
        Log.error("no options to process libraryIssue: " + libraryIssue);
        handleIssueOpeningError(task);
      }
    } else {
      Log.error("onLibraryIssue: other state, libraryIssue: " + libraryIssue);
      handleIssueOpeningError(task);
    }
  }

  private void startDownload(DownloadTask task) {
    download(task, false);
  }

  private void continueDownload(DownloadTask task) {
    download(task, true);
  }

  /**
   * Asks for download info, then starts a fresh download or resumes one; a resume passes no URLs
   * to the library. The task joins the waiting set before the request, so a cancel or delete in
   * between makes the reply a no-op. A missing is_available_free value counts as not free.
   */
  private void download(final DownloadTask task, boolean resumeDownload) {
    ContentValues issueContentValues = task.issueValues;
    final LibraryIssue libraryIssue = task.mLibraryIssue;

    if (mDownloadInfoProvider == null) {
      Log.error("download info provider not set!");
      final boolean deleteData = true;
      final boolean isError = true;
      // Without a provider no download can happen, so the task ends with data deletion and an
      // error broadcast.
      cancelDownload(task.issueId, deleteData, isError);
      return;
    }

    String issueGuid = issueContentValues.getAsString("guid");

    boolean isIssueFree = false;
    if (issueContentValues.get("is_available_free") != null) {
      isIssueFree = issueContentValues.getAsBoolean("is_available_free");
    }

    mIssuesWaitingForDownloadInformation.add(task.issueId);
    mDownloadInfoProvider.downloadInfo(issueGuid, isIssueFree, (info, errorMessage, error) -> {
      if(!mIssuesWaitingForDownloadInformation.contains(task.issueId)) {
        return;
      }


      mIssuesWaitingForDownloadInformation.remove(task.issueId);
      if (info != null) {
        // Stored before starting, because the data processor built during the download reads it.
        task.downloadInfo = info;

        if (resumeDownload) {
          libraryIssue.continueDownload(null, null);
        } else {
          libraryIssue.startDownload(info.getArchiveUrl(),
              info.getMetadataUrl(),
              info.getArchiveVersion(),
              info.getMetadataVersion(),
              info.getVariantName(),
              null,
              null,
              true);
        }
      } else {
        // The task is already out of mTasks after this, but the local reference still reaches its
        // listener for the messages below.
        cancelDownload(task.issueId, true, true);
        if (error == DistDownloadInfoNetworkGateway.Error.NO_ENTITLEMENTS) {
          DownloadCallbacks listener = task.listener.get();
          if (listener != null) {
            Log.debug("notifying onIssueDownloadFailedWithNoEntitlements");
            listener.onIssueDownloadFailedWithNoEntitlements(task.issueId);
          } else {
            Log.warn("not notifying about issue ready, listener already released");
          }

        } else {
          onDownloadProcessFinished(task, Boolean.FALSE, new Exception("Unable to get download info" + error));
        }

      }
    });
  }

  /**
   * Exceptions from cancel are logged and swallowed, so the caller's pause broadcast and task
   * removal still happen.
   */
  private static void cancelDownload(DownloadTask task) {
    LibraryIssue libraryIssue = task.mLibraryIssue;
    if (libraryIssue != null) {
      try {
        libraryIssue.cancel();
      } catch (Exception e) {
        Log.error("unexpected error while cancelling LibraryIssue", e);
      }
    }
  }

  /**
   * On success the issue goes to notifyIssueReady. On failure the error handler is told, the
   * generic error is broadcast, and the task is cancelled with its data deleted.
   */
  private void startPreparingForPresentation(final DownloadTask task, final UUID uuid, final LibraryIssue libraryIssue) {
    Log.verbose("startPreparingForPresentation, uri: " + uuid);

    libraryIssue.setCustomMaximumZoomFactor(mConfigProvider.issueMaxZoomFactor());

    libraryIssue.startPreparingForPresentation(new LibraryIssue.PreparationListener() {
      @Override
      public void onLibraryIssuePrepared(LibraryIssue libraryIssue) {
        IssueDownloader.this.notifyIssueReady(uuid, libraryIssue);
      }

      @Override
      public void onLibraryIssuePreparationFailed(LibraryIssue libraryIssue, Exception error) {
        mErrorHandler.onIssuePreparationFailed("libraryIssue: " + libraryIssue, error);
        notifyError(task, error);
        cancelDownload(uuid, true, true);
      }
    });
  }

  /**
   * This cancels the LibraryIssue, removes the task from mTasks and tells the listener that the
   * process failed.
   */
  private void handleIssueOpeningError(DownloadTask task) {
    // The cast selects the Exception overload; with null no debug detail is added.
    notifyError(task, (Exception) null);
    cancelDownloadTaskAndNotify(task.issueId, task);
    onDownloadProcessFinished(task, Boolean.FALSE, new Exception("Issue could not be opened"));
  }

  private void notifyDownloadCompleted(UUID uuid) {
    Log.debug("download completed for: " + uuid);
    // Completion after the task has been removed is ignored.
    DownloadTask downloadTask = mTasks.get(uuid);
    if (downloadTask == null) {
      return;
    }
    // The duration runs from task creation, so it includes catalog lookup, info fetch and loading
    // as well as the transfer.
    writeEventDownloadCompleted(downloadTask);
    Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETED)
        .putExtra(EXTRA_UUID, downloadTask.issueId.toString());
    mBroadcastManager.sendBroadcast(intent);
  }

  /**
   * At most one broadcast per issue every 250 ms. With no entry prev is 0, so the first update
   * always posts. If the last post was at 10000 ms, an update at 10200 is dropped and one at 10250
   * posts. Dropped updates are not sent later, and only posted ones move the window.
   */
  private void notifyDownloadProgressed(UUID uuid, long downloadedBytes, long expectedBytes, double currentSpeed, boolean preparedForPresentation) {
    DownloadTask downloadTask = mTasks.get(uuid);
    if (downloadTask == null) {
      return;
    }
    final boolean downloadProgressAvailable = expectedBytes > 0;
    long prev = 0;
    if (mLastNotificationPostDates.containsKey(uuid)) {
      prev = mLastNotificationPostDates.get(uuid);
    }

    long now = System.currentTimeMillis();
    final boolean shouldPost = now - prev >= 250;
    if (shouldPost) {
      postDownloadProgressBroadcast(uuid, downloadedBytes, expectedBytes, currentSpeed, preparedForPresentation, downloadProgressAvailable);
      mLastNotificationPostDates.put(uuid, now);
    }
  }

  /**
   * The percentage is truncated by the int cast: 5000000 of 20000000 bytes gives 25, and 999 of
   * 1000 gives 99.
   */
  private void postDownloadProgressBroadcast(UUID uuid, float downloadedBytes, float expectedBytes, double currentSpeed, boolean preparedForPresentation, boolean downloadProgressAvailable) {
    Log.verbose("");
    Intent intent = new Intent(ACTION_DOWNLOAD_PROGRESS_CHANGE);
    int progress = NO_PROGRESS;
    if (downloadProgressAvailable) {
      progress = (int) ( (downloadedBytes / expectedBytes) * 100F );
    }
    intent.putExtra(EXTRA_PROGRESS, progress);
    intent.putExtra(EXTRA_PROGRESS_DOWNLOADED_BYTES, downloadedBytes);
    intent.putExtra(EXTRA_PROGRESS_EXPECTED_BYTES, expectedBytes);
    intent.putExtra(EXTRA_UUID, uuid.toString());
    intent.putExtra(EXTRA_DOWNLOAD_SPEED_STRING, getDownloadSpeedString(currentSpeed));
    intent.putExtra(EXTRA_PREPARED_FOR_PRESENTATION, preparedForPresentation);
    mBroadcastManager.sendBroadcast(intent);
  }

  private void notifyDownloadError(UUID uuid) {
    Log.debug("");
    Intent intent = new Intent(ACTION_ERROR)
        .putExtra(EXTRA_UUID, uuid.toString());
    mBroadcastManager.sendBroadcast(intent);
  }

  private void notifyDownloadPaused(UUID uuid) {
    Log.debug("");
    Intent intent = new Intent(ACTION_PAUSE)
        .putExtra(EXTRA_UUID, uuid.toString());
    mBroadcastManager.sendBroadcast(intent);
  }

  private void writeEventDownloadCompleted(DownloadTask downloadTask) {
    long downloadDuration = System.currentTimeMillis() - downloadTask.startMillis;
    mEventListener.onDownloadCompleted(downloadTask.issueValues, downloadDuration);
  }

  private void writeEventIssueReady(ContentValues issueContentValues) {
    mEventListener.onDownloadedIssueIsReadyToRead(issueContentValues);
  }

  /**
   * Mutable per-request state. mLibraryIssue is set in onLibraryIssue, and downloadInfo is set
   * when the info reply arrives; both stay null until then.
   */
  public static class DownloadTask {
    public UUID issueId;
    public ContentValues issueValues;
    public final WeakReference<DownloadCallbacks> listener;
    public LibraryIssue mLibraryIssue;
    public DistDownloadInfo downloadInfo;

    public long startMillis;

    public DownloadTask(UUID appId, ContentValues issueValues, DownloadCallbacks listener) {
      // The start time is taken when the task is built in startDownload and used for the
      // completion duration.
      this.startMillis = System.currentTimeMillis();
      this.issueId = appId;
      this.issueValues = issueValues;
      this.listener = new WeakReference<>(listener);
    }
  }

  //
  // Internal interfaces
  //
  public interface MaggioConfigurator {
    /**
     * Called at the start of every download() call, before any task is created.
     */
    void ensureMaggio();
  }

  /**
   * isDebug controls error detail in messages, and isPreview allows issues without file encryption
   * keys. The IV and key feed decryption, and the zoom factor is applied before presentation.
   */
  public interface ConfigProvider {
    boolean isDebug();
    boolean isPreview();
    String dataEncryptionIv();
    String dataEncryptionKey();
    float issueMaxZoomFactor();
  }

  /**
   * Lifecycle notifications carrying the issue's ContentValues, the same values built in
   * startDownload.
   */
  public interface EventListener {
    void onDownloadFailed(ContentValues contentValues);
    void onDownloadBegan(ContentValues contentValues);
    void onDownloadCompleted(ContentValues contentValues, long downloadDuration);
    void onDownloadCancelled(ContentValues contentValues);

    void onDownloadResumed(ContentValues contentValues);
    void onProcessingStopped(ContentValues contentValues);
    void onProcessingCompleted(ContentValues contentValues);
    void onProcessingResumed(ContentValues contentValues);
    void onDownloadedIssueIsReadyToRead(ContentValues contentValues);
  }

  public interface ErrorHandler {
    /**
     * Called only when preparing an issue for presentation fails, before that task is cancelled.
     */
    void onIssuePreparationFailed(String issueInfo, Throwable e);
  }
}
