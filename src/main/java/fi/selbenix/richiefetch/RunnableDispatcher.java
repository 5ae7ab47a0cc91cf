package fi.selbenix.richiefetch;

import fi.selbenix.maggio.library.assetpacks.OldAssetPackCleaner;
import fi.selbenix.maggio.library.news.News3000Fragment;
import fi.selbenix.maggio.library.news.NewsFeedCache;
import fi.selbenix.maggio.library.news.PicassoCacheWarmer;
import fi.selbenix.richiefetch.download.RetryingFileDownload;

import io.sentry.android.core.AppLifecycleIntegration;

import java.util.List;

import kotlin.jvm.functions.Function0;

// Shared runnable that picks the task to run by its id
public final class RunnableDispatcher implements Runnable {
    public final int taskId;
    public final Object target;

    public RunnableDispatcher(Object target, int taskId) {
        this.taskId = taskId;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                // Task 0 empties Fetch's temp and partial-download folders.
                Fetch.deleteDownloadFolders((Fetch) this.target);
                return;
            case 1:
                OldAssetPackCleaner.$r8$lambda$MS6hfbbvYkXDh28AoYSZxFvTDYo((String) this.target);
                return;
            case 2:
                News3000Fragment.$r8$lambda$WYHP7xwl7rATWaT0FxLa2o8zugs((News3000Fragment) this.target);
                return;
            case 3:
                NewsFeedCache.$r8$lambda$t46x9Pr9uKlBTe59sKVPTZ0_HUw((Function0) this.target);
                return;
            case 4:
                PicassoCacheWarmer.$r8$lambda$a191T0Wj_X5Ysi0AHI1kUTLzQ4U((List) this.target);
                return;
            case 5:
                RetryingFileDownload.$r8$lambda$3GYOx_DXq75wqKgUN___Gg_jDQU((RetryingFileDownload) this.target);
                return;
            default:
                // Every unmatched ID lands here, so a wrong ID yields a ClassCastException instead
                // of silently doing nothing.
                AppLifecycleIntegration.$r8$lambda$GNdI2dkj0GIzS5lFElAKzuAqSPc((AppLifecycleIntegration) this.target);
                return;
        }
    }
}
