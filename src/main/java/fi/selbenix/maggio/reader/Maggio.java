package fi.selbenix.maggio.reader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.KeyValueStore;
import fi.selbenix.ads.NormalClock;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.cache.ImageCacheManager;
import fi.selbenix.maggio.reader.loading.Factory;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.rendering.ImageRenderQueue;
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.util.DisplayResolution;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The main Maggio object, contains global Maggio state and acts as factory for
 * {@link IssueMeta} and {@link LibraryIssue} instances via
 * {@link #createIssueMeta} and {@link #createLibraryIssue} or
 * {@link #loadIssueMeta} and {@link #loadLibraryIssue} methods respectively. This is intended
 * to be used as singleton, accessible via {@link #getInstance} after initialization.
 */
public class Maggio {

    public static final String MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY = "MaggioReaderIssuePresentationIdentifier";

    /**
     * Key for product tag analytics.
     */
    public static final String ANALYTICS_PRODUCT_TAG = "ProductTag";

    // HashMap key
    public static final String KEY_LAST_PAGE_INDEX = "lastPageIndex.";

    // HashMap key
    public static final String KEY_SPREAD_SELECTION_COLOR = "MaggioSpreadSelectionColor";

    /**
     * Returns the currently configured instance.
     * @throws IllegalStateException if no instance is configured
     */
    public static Maggio getInstance() {
        if (INSTANCE != null) {
            return INSTANCE;
        } else {
            throw new IllegalStateException("Instance not configured");
        }
    }
    
    /**
     * @param adManager Is used for things such as ad billboards/slot previews.
     * @param display Is used to determine e.g. available screen real estate.
     */
    public static void configureInstance(AdManager adManager, Display display, Context context) {
        // configureInstance may run only once; invalidateInstance must be called before
        // configuring again, or this throws.
        if (INSTANCE != null) {
            throw new IllegalStateException("Instance already configured");
        }
        // One single-threaded executor serializes all file system work, so issue loads run one
        // after another, never in parallel.
        Executor fileSystemExecutor = Executors.newSingleThreadExecutor();
        UrlDownloadFactory urlDownloadFactory = AdsPrivateApi.getAppdataNetworking(adManager);
        // The constructor runs before INSTANCE is assigned, so if it throws (missing permission,
        // off the main thread) INSTANCE stays null and configuring may be retried.
        INSTANCE = new Maggio(adManager, fileSystemExecutor, display, context, urlDownloadFactory);
    }

    /**
     * Lazily created once per process and shared; synchronized so two callers cannot build two
     * stores over the same file.
     */
    public static synchronized KeyValueStore getGlobalKeyValueStore(Context context) {
        if (mKeyValueStore == null) {
            // The store lives in the cache directory, so the system may delete it; callers must
            // tolerate losing its contents.
            File keyValueStoreFile = getGlobalParametersStoreFile(context);
            mKeyValueStore = new KeyValueStore(keyValueStoreFile, Executors.newSingleThreadExecutor(), new NormalClock());
        }
        return mKeyValueStore;
    }

    /**
     * Creates a new LibraryIssue instance.
     * Must be called on the UI thread.
     */
    public LibraryIssue createLibraryIssue(String id, File basePath) {
        // A null id throws NullPointerException here rather than the IllegalArgumentException
        // named in the message; only the empty string reaches that check.
        if (id.length() == 0)
            throw new IllegalArgumentException("IssueID must not be null or empty");

        // create may return null, in which case no listener is registered and the issue holds null
        // instead.
        IssueRenderingLifecycle commonBitmapManagerInfoLoadListener = IssueRenderingLifecycle.create(id);
        if (commonBitmapManagerInfoLoadListener != null) {
            mRuleEngine.addRenderingLifecycleListener(commonBitmapManagerInfoLoadListener);
        }

        return new LibraryIssue(id, basePath, mAdManager, mFactory, mFileSystemExecutor, commonBitmapManagerInfoLoadListener, mDisablePreplacedAds, mEnableCrosswords);
    }

    /**
     * Order matters: willBeDeleted runs while the issue is still valid, and the base path is read
     * before invalidate so it can be removed afterwards.
     */
    public void deleteLibraryIssue(LibraryIssue issue) {
        issue.willBeDeleted();

        File basePath = issue.getBasePath();
        issue.invalidate();
        
        // Undoes the registration made when the issue was created or loaded, so the rule engine
        // stops notifying a deleted issue.
        IssueRenderingLifecycle commonBitmapManagerInfoLoadListener = (IssueRenderingLifecycle)issue.getCommonBitmapManagerInfoLoadListener();
        if (commonBitmapManagerInfoLoadListener != null) {
            mRuleEngine.removeRenderingLifecycleListener(commonBitmapManagerInfoLoadListener);
        }

        // Deletes the whole issue directory recursively; a null base path leaves the file system
        // untouched.
        if (basePath != null) {
            Helpers.deleteDirectory(basePath);
        }
    }

    /**
     * @param identifier the value previously returned from {@link #insertNewPresentationInfo(IssuePresentationInfo)}.
     */
    public void deletePresentationInfo(String identifier)
    {
        // Removing an unknown identifier is a no-op; listeners are cleared only when an entry was
        // found.
        IssuePresentationInfo info = mIssuePresentationInfoMap.remove(identifier);

        if (info != null)
        {
            info.removeAnalyticsListeners();
        }
    }
    
    /**
     * Returns null for an unknown or already deleted identifier, after logging an error.
     */
    public IssuePresentationInfo getPresentationInfo(String identifier)
    {
        IssuePresentationInfo info = mIssuePresentationInfoMap.get(identifier);
        if (info == null)
            Log.error("No IssuePresentationInfo for identifier '" + identifier + "'.");
        return info;
    }
    
    public String insertNewPresentationInfo(IssuePresentationInfo info)
    {
        // An info may be inserted only once; reinserting after deletion also throws, because
        // deletion keeps the identifier set.
        if (info.getIdentifier() != null)
            throw new IllegalArgumentException("Presentation info already has identifier");
    
        // A random UUID makes collisions with existing keys practically impossible, so put never
        // overwrites an entry.
        String identifier = UUID.randomUUID().toString();
        info.setIdentifier(identifier);
        // Every inserted info gets an ad inventory logger; deletePresentationInfo clears it along
        // with any client listeners.
        info.addAnalyticsListener(new AdInventoryEventLogger(info.getIssue(), mAdManager));
        mIssuePresentationInfoMap.put(identifier, info);
        return identifier;
    }

    private static File getGlobalParametersStoreFile(Context context) {
        return new File(context.getCacheDir(), "maggio-globalparameters.json");
    }

    public static boolean isInstanceConfigured() {
        return INSTANCE != null;
    }
    
    public static void invalidateInstance() {
        INSTANCE = null;
    }
    
    /**
     * Creates a new IssueMeta instance.
     *
     * The preferred way for initializing IssueMeta is {@link #loadIssueMeta}
     * which performs file system accesses on a background thread and provides its results
     * on the UI thread via callbacks, producing a IssueMeta object. This variant brings
     * an IssueMeta to life synchronously without calling listeners.
     *
     * This method is considered obsolete and should not be part of public API.
     */
    @Deprecated
    public IssueMeta createIssueMeta(String id, File basePath) {
        return new IssueMeta(id, basePath, mAdManager, mFactory, mFileSystemExecutor);
    }

    public AdManager getAdManager() {
        return mAdManager;
    }
    
    public BookmarksGateway getBookmarksGateway()
    {
        return mBookmarksGateway;
    }
    
    public ImageCache getImageCache(int size) {
        return mImageCacheManager.getCache(size);
    }

    public ImageCacheManager getImageCacheManager() {
        return mImageCacheManager;
    }
    
    public ImageRenderQueue getImageRenderQueue() {
        return mImageRenderQueue;
    }

    public RuleEngine getRuleEngine() {
        return mRuleEngine;
    }

    /**
     * Asynchronously kicks IssueMeta into motion. When ready, will produce a IssueMeta object and call the listener on the UI thread.
     * Initialization is considered to be complete, once {@link IssueMeta#loadMetadata} returns successfully.
     *
     * @param id the IssueID
     * @param basePath directory where the issue is located
     * @param listener IssueMetaAdditionListener
     */
    @Deprecated
    public void loadIssueMeta(final String id, final File basePath,
                final IssueMetaAdditionListener listener) {
        // Runs on the file system executor, so this load waits behind any queued file work.
        mFileSystemExecutor.execute(() -> {
            final IssueMeta newIssueMeta = new IssueMeta(id, basePath, mAdManager,
                    mFactory, mFileSystemExecutor);
            // If the metadata is loaded successfully, callback onLoadedIssueMeta
            // Else, cancel asynchronous tasks, perform clean-up operations, callback onFailedLoadingIssueMeta
            final Exception exception = newIssueMeta.loadMetadata();
            // Listeners are always called on the main thread, whatever thread loadIssueMeta was
            // called from.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            final Runnable runnable = () -> {
                Assertions.assertMainThread();
                if (exception == null) {
                    listener.onLoadedIssueMeta(Maggio.this, newIssueMeta, basePath);
                } else {
                    // On failure the half-built object is cancelled and invalidated before the
                    // listener hears of it, so the listener gets only the id and must not expect
                    // an object.
                    newIssueMeta.cancel();
                    newIssueMeta.willBeDeleted();
                    newIssueMeta.invalidate();

                    listener.onFailedLoadingIssueMeta(Maggio.this, id, basePath, exception);
                }
            };
            mainHandler.post(runnable);
        });
    }

    /**
     * Asynchronously initializes a LibraryIssue. When ready, will produce a LibraryIssue object and call the listener on the UI thread.
     * Initialization is considered to be complete, once {@link LibraryIssue#loadMetadata} returns successfully.
     *
     * @param id the IssueID
     * @param basePath directory where the issue is located
     * @param listener LibraryIssueAdditionListener
     */
    public void loadLibraryIssue(final String id, final File basePath,
                                 final LibraryIssueAdditionListener listener) {
        mFileSystemExecutor.execute(() -> {
            // Created on the worker thread, but registered with the rule engine only later on the
            // main thread.
            IssueRenderingLifecycle commonBitmapManagerInfoLoadListener = IssueRenderingLifecycle.create(id);
            final LibraryIssue newIssue = new LibraryIssue(id, basePath, mAdManager,
                    mFactory, mFileSystemExecutor, commonBitmapManagerInfoLoadListener, mDisablePreplacedAds, mEnableCrosswords);
            // If the metadata is loaded successfully, callback onLoadedLibraryIssue
            // Else, cancel asynchronous task, perform clean-up operations, callback onFailedLoadingLibraryIssue
            final Exception exception = newIssue.loadMetadata();
            Handler mainHandler = new Handler(Looper.getMainLooper());
            final Runnable runnable = () -> {
                Assertions.assertMainThread();
                // We add the lifecycle here, as it should be run on the UI thread.
                if (commonBitmapManagerInfoLoadListener != null) {
                    mRuleEngine.addRenderingLifecycleListener(commonBitmapManagerInfoLoadListener);
                }

                if (exception == null) {
                    listener.onLoadedLibraryIssue(Maggio.this, newIssue, basePath);
                } else {
                    // Cleanup mirrors loadIssueMeta: cancel pending work, signal deletion, then
                    // invalidate.
                    newIssue.cancel();
                    newIssue.willBeDeleted();
                    newIssue.invalidate();
                    listener.onFailedLoadingLibraryIssue(Maggio.this, id, basePath, exception);
                }
            };
            mainHandler.post(runnable);
        });
    }
    
    public void setBookmarksGateway(BookmarksGateway gateway) {
        mBookmarksGateway = gateway;
    }

    /**
     * Only issues created after this call see the new value; it is copied into each LibraryIssue
     * at construction.
     */
    public void setDisablePreplacedAds(boolean disablePreplacedAds) {
        mDisablePreplacedAds = disablePreplacedAds;
    }

    public void setEnableCrosswords(boolean enableCrosswords) {
        mEnableCrosswords = enableCrosswords;
    }

    /**
     * Listener for library issue load, see {@link #loadLibraryIssue}.
     * On success {@link #onLoadedLibraryIssue} is called.
     * On failure {@link #onFailedLoadingLibraryIssue} is called.
     */
    public interface LibraryIssueAdditionListener {
        void onLoadedLibraryIssue(Maggio maggio, LibraryIssue libraryIssue, File basePath);
        void onFailedLoadingLibraryIssue(Maggio maggio, String id, File basePath, Exception exception);
    }

    /**
     * Listener for issue meta load, see {@link #loadIssueMeta}.
     * On success {@link #onLoadedIssueMeta} is called.
     * On failure {@link #onFailedLoadingIssueMeta} is called.
     */
    @Deprecated
    public interface IssueMetaAdditionListener {
        void onLoadedIssueMeta(Maggio maggio, IssueMeta newIssueMeta, File basePath);

        void onFailedLoadingIssueMeta(Maggio maggio, String id, File basePath, Exception exception);
    }
    
    /**
     * Per-presentation analytics state, keyed in Maggio by the identifier assigned on insertion.
     */
    public static class IssuePresentationInfo
    {
        public IssuePresentationInfo(IssueViewModel issue) {
            mIssue = issue;
            
            // Reads the view model on each call, so analytics always report the issue's current
            // values, including a product tag set later.
            mAnalyticsInfo = new AnalyticsListener.AnalyticsInfo() {
                @Override
                public String getIssueID() {
                    return mIssue.getID();
                }

                @Override
                public String getIssueTitle() {
                    return mIssue.getTitle();
                }

                @Override
                public String getProduct() {
                    return mIssue.getProduct();
                }

                @Override
                public String getProductName() {
                    return mIssue.getProductName();
                }

                @Override
                public String getProductTag() {
                    return mProductTag;
                }

                @Override
                public Date getPublishDate() {
                    return mIssue.getPublishDate();
                }
            };
        }
        

        private final AnalyticsListener.AnalyticsInfo mAnalyticsInfo;
        
        private final IssueViewModel mIssue;
        private String mIdentifier; //managed by Maggio, assigned in insertNewPresentationInfo
        private final List<AnalyticsListener> mClientAnalyticsListeners = new ArrayList<AnalyticsListener>();
        private AnalyticsListener mAnalyticsListenerFacade;
        private String mProductTag;

        /**
         * A facade for other listeners.
         * This allows external registration of one AnalyticsListener.
         * The facade will pass all {@link AnalyticsListener} methods to all members of
         * a private collection.
         *
         * @return The facade instance.
         */
        @SuppressWarnings("WeakerAccess")
        public AnalyticsListener getAnalyticsListener() {
            // Created lazily and reused, so every caller gets the same facade instance.
            if (mAnalyticsListenerFacade == null) {
                mAnalyticsListenerFacade = new AnalyticsListener() {
                    @Override
                    public void onClosedTOC(AnalyticsInfo info, String method) {
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            // onClosedTOC and onOpenedTOC forward the caller's info, while the
                            // other events replace it with this presentation's own info.
                            listener.onClosedTOC(info, method);
                        }
                    }

                    @Override
                    public void onDidStartFillingCrossword(AnalyticsInfo info, int clue,
                                                           int page, String publication,
                                                           String section, String article, String page_type) {
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onDidStartFillingCrossword(mAnalyticsInfo, clue, page,
                                    publication, section, article, page_type);
                        }
                    }

                    // Informs the listeners that the IssueReadingActivity has been destroyed,
                    // ie. user has closed a publication.
                    @Override
                    public void onIssueReadingActivityDestroy(AnalyticsInfo info) {
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onIssueReadingActivityDestroy(mAnalyticsInfo);
                        }
                    }

                    @Override
                    public void onLinkClicked(AnalyticsInfo info, String linkSource,
                                              String linkDest) {
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onLinkClicked(mAnalyticsInfo, linkSource, linkDest);
                        }
                    }

                    @Override
                    public void onNavigatedToPage(Activity activity,
                                                  AnalyticsInfo info, int page, int spread,
                                                  int direction, String section, String article,
                                                  String method, String screenTitle, String lastSpentTime,
                                                  String isRpFlow) {
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onNavigatedToPage(activity, mAnalyticsInfo,
                                    page, spread, direction, section, article, method,
                                    screenTitle, lastSpentTime, isRpFlow);
                        }
                    }

                    @Override
                    public void onNavigatedToThumbnailGrid(AnalyticsInfo info,
                                                           String article, String section) {
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onNavigatedToThumbnailGrid(mAnalyticsInfo, article, section);
                        }
                    }

                    @Override
                    public void onOpenedTOC(AnalyticsInfo info, String method) {
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onOpenedTOC(info, method);
                        }
                    }

                    @Override
                    public void onRotated(AnalyticsInfo info, String newOrientation) {
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onRotated(mAnalyticsInfo, newOrientation);
                        }
                    }
                };
            }
            return mAnalyticsListenerFacade;
        }


        /**
         * Registers a listener that receives the events passed to the facade
         * returned by {@link #getAnalyticsListener()}.
         */
        public void addAnalyticsListener(AnalyticsListener listener) {
            mClientAnalyticsListeners.add(listener);
        }
        
        public void removeAnalyticsListeners() {
            mClientAnalyticsListeners.clear();
        }
        
        /**
         * Returns the IssuePresentationInfo-identifying token assigned by Maggio.
         */
        public String getIdentifier() {
            return mIdentifier;
        }

        /**
         * Getter routine of the IssueViewModel.
         */
        public IssueViewModel getIssue() {
            return mIssue;
        }
        
        public void setIdentifier(String identifier)
        {
            mIdentifier = identifier;
        }

        /**
         * @return The Product tag
         */
        @SuppressWarnings("unused")
        public String getProductTag() {
            return mProductTag;
        }

        /**
         * Sets the product tag, used to differentiate issues under a common product.
         *
         * @param tag The tag for product.
         */
        @SuppressWarnings("WeakerAccess")
        public void setProductTag(String tag) {
            mProductTag = tag;
        }
    }

    private BookmarksGateway mBookmarksGateway;
    private AdManager mAdManager;
    private ImageCacheManager mImageCacheManager;
    private HashMap<String, IssuePresentationInfo> mIssuePresentationInfoMap;
    private Factory mFactory;
    private Executor mFileSystemExecutor;
    private ImageRenderQueue mImageRenderQueue;
    private RuleEngine mRuleEngine;
    private boolean mDisablePreplacedAds = false;
    private boolean mEnableCrosswords = false;
    private static Maggio INSTANCE;
    private static KeyValueStore mKeyValueStore;

    private Maggio(AdManager adManager, Executor fileSystemExecutor, Display display, Context context, UrlDownloadFactory urlDownloadFactory) {
        // Assertions.assertMainThread means the instance must be built on the UI thread.
        System.out.println("Maggio version 202208005");
        // Assert having UI thread
        Assertions.assertMainThread();

        // Both network permissions are checked up front, so a misconfigured manifest fails at
        // startup instead of on first download.
        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Maggio requires permission '" + Manifest.permission.INTERNET + "'.");
        }

        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Maggio requires permission '" + Manifest.permission.ACCESS_NETWORK_STATE + "'.");
        }
        final long heapSize = Runtime.getRuntime().maxMemory();
        DisplayResolution displayResolution = new DisplayResolution(display, context);
        final int displayWidth = displayResolution.portraitScreenWidth;
        final int displayHeight = displayResolution.portraitScreenHeight;

        final int originalDisplayWidth = displayResolution.landscapeScreenWidth;
        final int originalDisplayHeight = displayResolution.landscapeScreenHeight;

        // A maximum heap below 256 MB marks the device as low memory, turning on the screen-size
        // limit in isWithinMaxDimensions. Example: a 192 MB heap gives 192 < 256, so true.
        MaggioGlobals.CANVAS.setDeviceInfo((heapSize / 1024 / 1024) < 256, displayResolution);

        Issue.configure(new DisplayEnvironment(displayWidth, displayHeight, originalDisplayWidth,
                        originalDisplayHeight, heapSize, Helpers.getDeviceDpi(context)));

        mAdManager = adManager;
        mAdManager.setUsesSlotAds();
        mFileSystemExecutor = fileSystemExecutor;

        // Two caches with fractions 0.5 and 0.3; the fractions are not checked to add up to at
        // most 1.
        mImageCacheManager = new ImageCacheManager(2);
        mImageCacheManager.setUpCache(1, 0.5f);
        mImageCacheManager.setUpCache(2, 0.3f);
        
        mRuleEngine = new RuleEngine();
        
        URLDownloadQueue urlDownloadQueue = new URLDownloadQueue("fi.selbenix.Maggio.downloadQueue", context, urlDownloadFactory);
        
        mFactory = new Factory(mRuleEngine, mAdManager, urlDownloadQueue, fileSystemExecutor);

        mImageRenderQueue = new ImageRenderQueue(mRuleEngine);

        mIssuePresentationInfoMap = new HashMap<String, IssuePresentationInfo>();
    }
}
