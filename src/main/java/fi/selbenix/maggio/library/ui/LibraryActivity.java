/*
 * Runs the library screen: onCreate wires app-wide holders to this activity, builds the paywall
 * presenters when a news paywall is configured, and rebuilds the tab view controller and
 * navigation coordinator each time the config selector emits. Opening an issue goes from
 * onIssueSelected or showAndOpenIssue to openIssue, which checks access, then to
 * downloadOrOpenIssue, which asks IssueDownloader for the issue; onIssueReady then starts the
 * reader with the intent it receives. Three fields carry that flow: mSelectedIssue (chosen by the
 * user), mOpeningIssue (whose ready intent may launch) and mIssueWaitingForPurchase (opened after
 * an issues sync grants access). Sync broadcasts are received only between onResume and onPause.
 * The behavior subject lets showIssue, goToTab and showAndOpenIssue be called before the view
 * controller exists; they run once it is published.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.joroistenlehti.R;
import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder;
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.catalog.IssueCatalog;
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder;
import fi.selbenix.editions.internal.catalog.MaggioIssue;
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProvider;
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder;
import fi.selbenix.editions.internal.entitlements.IssueAccess;
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider;
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder;
import fi.selbenix.editions.internal.model.AlertConfiguration;
import fi.selbenix.editions.internal.service.IssueDownloader;
import fi.selbenix.editions.internal.service.SyncBroadcaster;
import fi.selbenix.editions.internal.service.LibrarySync;
import fi.selbenix.editions.internal.service.LibrarySyncHolder;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.ActivityRestorationKt;
import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry;
import fi.selbenix.maggio.library.ads.AdViewProviderRegistryHolder;
import fi.selbenix.maggio.library.analytics.IssueAnalyticsInformation;
import fi.selbenix.maggio.library.analytics.IssueEventDecorator;
import fi.selbenix.maggio.library.billing.ProductDetailActivity;
import fi.selbenix.maggio.library.billing.PurchaseManager;
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider;
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer;
import fi.selbenix.maggio.library.billing.operations.IapRestorerHolder;
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider;
import fi.selbenix.maggio.library.bookmarks.BookmarksProviderHolder;
import fi.selbenix.maggio.library.books.BooksGateway;
import fi.selbenix.maggio.library.catalog.MaggioIssueUriProvider;
import fi.selbenix.maggio.library.editorialpicks.EditorialPick;
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.n3k.ConfigSelector;
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder;
import fi.selbenix.maggio.library.news.NewsArticleHttpServer;
import fi.selbenix.maggio.library.news.NewsArticleOpenerController;
import fi.selbenix.maggio.library.news.NewsConfig;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder;
import fi.selbenix.maggio.library.news.NewsSectionOpener;
import fi.selbenix.maggio.library.news.NewsSectionOpenerController;
import fi.selbenix.maggio.library.news.NewsSectionOpenerFactory;
import fi.selbenix.maggio.library.news.PurchaseFlowType;
import fi.selbenix.maggio.library.news.PushNewsArticleProvider;
import fi.selbenix.maggio.library.news.SelectionItemAction;
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter;
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService;
import fi.selbenix.maggio.library.notifications.IntentChecker;
import fi.selbenix.maggio.library.notifications.NotificationsManager;
import fi.selbenix.maggio.library.notifications.NotificationsManagerHolder;
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider;
import fi.selbenix.maggio.library.paywall.NewsPaywall;
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder;
import fi.selbenix.maggio.library.paywall.PaywallIapContext;
import fi.selbenix.maggio.library.paywall.PaywallViewPresenterHolder;
import fi.selbenix.maggio.library.paywall.PurchaseFlowInteractor;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter;
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter;
import fi.selbenix.maggio.library.preview.ui.AccountPickerActivity;
import fi.selbenix.maggio.library.reviews.ReviewPromptManager;
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import fi.selbenix.maggio.library.util.IUniversalLinkOpener;
import fi.selbenix.maggio.library.util.UniversalLinkAction;
import fi.selbenix.maggio.library.util.UniversalLinkOpener;
import fi.selbenix.maggio.library.util.UniversalLinkParserResult;
import fi.selbenix.rxjava.disposables.CompositeDisposable;
import fi.selbenix.rxjava.disposables.Disposable;
import fi.selbenix.rxjava.subjects.BehaviorSubject;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * One instance is the target for sign-in, issue, springboard, download, app-config and
 * universal-link callbacks, so state set by one callback, such as mSelectedIssue, is read by the
 * others.
 */
public class LibraryActivity extends OrientationControlActivity implements SignInCallbacks, IssueCallbacks, SpringboardCallbacks, IssueDownloader.DownloadCallbacks, UserProfile.AppConfigListener, IssueSync, IUniversalLinkOpener {
    /**
     * Used twice: as the retry delay when an issue is not yet authorized while a sync is running,
     * and as the delay before finishing after a cancelled preview sign-in.
     */
    private static final long WAIT_SYNC_COMPLETE_MILLIS = 500;
    /**
     * Bundle key under which syncIssuesAfterPurchase puts the data URI of the product-detail
     * result.
     */
    private static final String KEY_SELECTED_ISSUE = "selectedIssue";

    private UserProfile mUserProfile;
    private PushNewsArticleProvider mNewsArticleProvider;
    /**
     * Issue the user last chose. downloadOrOpenIssue acts only on an issue whose guid matches this
     * one or the issue waiting for purchase, and then clears this field, so callers must set it
     * before calling openIssue.
     */
    private CatalogEntry mSelectedIssue;
    /**
     * Issue whose ready intent may start the reader; onIssueReady compares its UUID with the ready
     * issue and clears it after launching.
     */
    private CatalogEntry mOpeningIssue;
    /**
     * Carries the delayed MSG_OPEN_ISSUE retries and the delayed finish; onPause removes pending
     * MSG_OPEN_ISSUE messages.
     */
    private Handler mHandler = new LibraryActivityHandler(this);
    private NotificationsManager mNotificationsManager = NotificationsManagerHolder.INSTANCE.getNotificationsManager();
    /**
     * True from the moment the reader is started until the next onResume; it blocks a second
     * launch in onIssueReady and makes onResume report the "ClosingIssue" screen.
     */
    private boolean mOpening;
    private IssueAccessInformationProvider mIssueAccessProvider;
    /**
     * Set by SYNC_START and cleared by SYNC_END. onResume resets it because the receiver is
     * unregistered while paused, so a SYNC_END sent during the pause is not seen.
     */
    private boolean mIsInSyncHint;
    private UiConfiguration mUiConfiguration;
    private AuthorizationTokenRefresher mAuthorizationTokenRefresher;
    private LocalBroadcastManager mBroadcastManager;
    private FragmentPresenter mFragmentPresenter;
    private NavigationCoordinator mNavigationCoordinator;
    private NavigationCoordinatorHolder mNavigationCoordinatorHolder = NavigationCoordinatorHolder.INSTANCE;
    private NewsArticleHttpServer mPaywallHttpServer;
    private final NewsPaywallHolder mNewsPaywallHolder = NewsPaywallHolder.INSTANCE;
    private final AssetPackHtmlProvider mNewsPaywallHtmlProvider = AssetPackHtmlProvider.INSTANCE;
    private PurchaseManager mPurchaseManager;
    private final PurchaseManagerProvider mProductDetailManagerProvider = PurchaseManagerProvider.INSTANCE;
    private NewsArticleOpenerController newsArticleOpenerController;
    /**
     * Turns restore results from the paywall purchase flow into user notifications; onCreate sets
     * it before any purchase callback can use it.
     */
    private SubscriptionRestoreUiNotifier mSubscriptionRestoreUiNotifier = null;
    private AutomaticIapRestorer mAutomaticIapRestorer;
    /**
     * Set when the product-detail screen reports purchase type 0; onIssuesSyncCompleted opens it
     * once access to it exists, then clears it.
     */
    private CatalogEntry mIssueWaitingForPurchase;
    /**
     * Holds the config-selector and saved-articles subscriptions made in onCreate; disposed first
     * in onDestroy.
     */
    private CompositeDisposable mDisposeBag = new CompositeDisposable();
    private RemoteDataUpdatingIndicatorController mRemoteDataUpdatingIndicatorController = null;
    /**
     * Replays the latest LibraryViewController. Subscribers that use firstElement before one has
     * been published wait until the config subscription in onCreate emits one; a later selection
     * replaces it.
     */
    private BehaviorSubject<LibraryViewController> libraryViewControllerBehaviorSubject = BehaviorSubject.create();

    /**
     * Set when a cancelled preview sign-in schedules finish, so an onResume during the delay does
     * not start sign-in again.
     */
    private boolean mIsFinishing;

    /**
     * Registered in onResume and unregistered in onPause, so it only updates the sync hint while
     * the activity is in the foreground.
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED".equals(action)) {
                // The failure message comes from the broadcast's extra; a broadcast without one
                // shows nothing.
                String message = intent.getStringExtra("fi.selbenix.maggio.library.intent.extra.MESSAGE");
                if (message != null) {
                    Toast.makeText(LibraryActivity.this, message, Toast.LENGTH_LONG).show();
                }
            } else if ("fi.selbenix.maggio.library.intent.action.SYNC_START".equals(action)) {
                mIsInSyncHint = true;
            } else if ("fi.selbenix.maggio.library.intent.action.SYNC_END".equals(action)) {
                mIsInSyncHint = false;

                // A missing sync type reads as 0 and a missing success flag as false, so an
                // incomplete SYNC_END never counts as a successful sync.
                int syncType = intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.SYNC_TYPE", 0);
                boolean success = intent.getBooleanExtra("fi.selbenix.maggio.library.intent.extra.SYNC_SUCCESS", false);
                // Only issue syncs matter here. A pending purchased issue is checked whether or
                // not the sync succeeded, because access may already be known; the issues.json
                // alert is only re-evaluated after a successful sync.
                if (syncType == SyncBroadcaster.SYNC_TYPE_ISSUES) {
                    onIssuesSyncCompleted();
                    if (success) {
                        showIssuesJsonAlertIfNeeded(mUserProfile);
                    }
                }
            }
        }
    };

    /**
     * These app-wide objects are fetched when the activity is constructed, before onCreate runs.
     */
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    private final LibrarySync mLibrarySync = LibrarySyncHolder.INSTANCE.librarySync();
    private IssueCatalog mIssueCatalog = IssueCatalogHolder.INSTANCE.getIssueCatalog();
    private DistEntitlementsProvider mDistEntitlementsProvider = DistEntitlementsProviderHolder.INSTANCE.getDistEntitlementsProvider();
    private ScreenTracker mScreenTracker = ScreenTrackerHolder.INSTANCE.getScreenTracker();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The saved state is only given to the restoration helper; super receives null so no
        // fragments are restored, which matches onSaveInstanceState storing nothing.
        ActivityRestorationKt.startLaunchActivityIfNeeded(this, savedInstanceState);
        super.onCreate(null);
        hideActionBar();
        // Everything below is skipped when the activity is already finishing; onDestroy checks
        // each field this may leave null before using it.
        if (isFinishing()) {
            return;
        }

        Provider provider = Provider.INSTANCE;
        // Points the shared universal-link opener at this activity, so links opened elsewhere
        // reach tryToOpenUniversalLink.
        provider.getUniversalLinkOpener().update(this);

        AdViewProviderRegistry adViewProviderRegistry = AdViewProviderRegistryHolder.INSTANCE.getAdViewProviderRegistry();
        if (adViewProviderRegistry != null) {
            adViewProviderRegistry.updateContext(this);
        }

        // App-config changes reported to this profile call onAppConfigUpdated.
        mUserProfile = UserProfile.newInstance(this);
        mUserProfile.addAppConfigListener(this);

        // This config is read once here; the lambdas below capture this snapshot, so later config
        // updates do not change the tabs built in the selector subscription.
        AppConfig appConfig = mUserProfile.getAppConfig();
        boolean isMaggioEnabled = appConfig != null && appConfig.isMaggioEnabled();

        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Must be built before configureBookmarks, which returns without configuring bookmarks
        // while this refresher is null.
        mAuthorizationTokenRefresher = new AuthorizationTokenRefresher(
                AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(),
                mUserProfile,
                () -> Librarian.getAuthorizationIdentifier(LibraryActivity.this));

        // The layout must be set before the views below are looked up.
        setContentView(R.layout.m_activity_library);
        SwipeRefreshLayout refreshLayout = findViewById(R.id.m_remote_data_loading_indicator);
        mRemoteDataUpdatingIndicatorController = new RemoteDataUpdatingIndicatorController(refreshLayout, this);

        configureBookmarks();
        configureUI();

        ViewGroup controlsContainer = findViewById(R.id.m_library_fragment_container);
        // The same presenter is handed to the provider, the consent helper holder and the privacy
        // policy presenter, so all of them show fragments in the same container.
        mFragmentPresenter = new FragmentPresenter(R.id.m_library_fragment_container, controlsContainer, getSupportFragmentManager());
        provider.getLibraryFragmentPresenter().update(mFragmentPresenter);

        CmpPresentationHelperHolder.INSTANCE.setPresentationHelper(mFragmentPresenter);
        PrivacyPolicyPresenterInterface privacyPolicyPresenter = PrivacyPolicyPresenterFactory.INSTANCE.privacyPolicyPresenter(mFragmentPresenter, appConfig);

        NewsPaywall newsPaywall = mNewsPaywallHolder.getPaywall();
        // The restorer is created before the purchase manager because the purchase manager's ready
        // callback and the IAP context read it.
        mAutomaticIapRestorer = new AutomaticIapRestorer(mUserProfile.isIapEnabled(), LibraryActivity.this);
        // The notifier gets a supplier of this activity rather than a stored reference.
        mSubscriptionRestoreUiNotifier = new SubscriptionRestoreUiNotifier(() -> this, mAutomaticIapRestorer);
        // Each presenter stays null unless the paywall branch below builds it; the navigation
        // coordinator receives them as they are, nulls included.
        PurchaseFlowViewPresenter signInFlowViewPresenter = null;
        PurchaseFlowViewPresenter registerUserPresenter = null;
        PurchaseFlowViewPresenter paywallPresenter = null;
        PurchaseFlowViewPresenter finishPurchasePresenter = null;
        PurchaseFlowViewPresenter startPurchaseFlowViewPresenter = null;
        WelcomeViewPresenter welcomeViewPresenter = null;
        // Paywall screens need both a configured paywall and configured HTML assets; otherwise IAP
        // restoring is configured without a purchase manager in the else branch.
        if (newsPaywall != null && mNewsPaywallHtmlProvider.isConfigured()) {
            // Local HTTP server for the paywall pages; each presenter is given its listening port,
            // and onDestroy stops it.
            mPaywallHttpServer = new NewsArticleHttpServer(null,
                    () -> NewsFeedProviderFactoryHolder.INSTANCE.getFactory().getMraidFileProvider().invoke(),
                    Executors.newSingleThreadScheduledExecutor(),
                    ExecutorPool.INSTANCE.getCpuExecutor(),
                    null,
                    0);
            // Started before any presenter below reads getListeningPort.
            mPaywallHttpServer.start();
            // The first lambda reports true when no automatic restore of paywall purchases is
            // running; the second passes restore results to the notifier and returns null because
            // the Kotlin callback expects Unit.
            PaywallIapContext paywallIapContext = new PaywallIapContext(
                    () -> mAutomaticIapRestorer == null || !mAutomaticIapRestorer.getRestoringPaywallPurchasesAutomatically(),
                    (descriptions, accessGranted) -> {
                        if (mSubscriptionRestoreUiNotifier != null) {
                            mSubscriptionRestoreUiNotifier.notifyUserIfNeeded(descriptions, accessGranted);
                        }
                        return null;
                    });
            // Once the purchase manager is ready, paywall purchases are restored first and then
            // the IAP restorer holder is configured with that manager and paywall support switched
            // on.
            mPurchaseManager =
                    mProductDetailManagerProvider.productDetailManager(this, paywallIapContext, (purchaseManager -> {
                        if (mAutomaticIapRestorer != null) {
                            mAutomaticIapRestorer.restorePaywallPurchases(purchaseManager);
                        }
                        IapRestorerHolder.INSTANCE.configure(
                                isMaggioEnabled,
                                true,
                                purchaseManager,
                                () -> LibraryActivity.this
                        );
                    }));

            File welcomeScreenFile = mNewsPaywallHtmlProvider.getWelcomeScreenFile();
            boolean hasWelcomeScreenFile = welcomeScreenFile != null;
            // The welcome screen presenter exists only when the asset provider has a welcome
            // screen file.
            if (hasWelcomeScreenFile) {
                welcomeViewPresenter = new WelcomeViewPresenter(
                        mPaywallHttpServer,
                        mNewsPaywallHtmlProvider,
                        controlsContainer,
                        AndroidVersionUtils.legacyPreferences(LibraryActivity.this),
                        mPurchaseManager,
                        paywallIapContext,
                        newsPaywall
                );
            }

            // Effectively-final copy so the callback lambda below can capture it.
            WelcomeViewPresenter finalWelcomeViewPresenter = welcomeViewPresenter;
            // The callback removes itself after its first call, so the welcome view hears about
            // restored subscriptions once per registration.
            paywallIapContext.setRestoredActiveSubscriptionCallback(() -> {
                if (finalWelcomeViewPresenter != null) {
                    finalWelcomeViewPresenter.notifyOnRestoredPurchases();
                }
                paywallIapContext.setRestoredActiveSubscriptionCallback(null);
                return null;
            });

            // The sign-in screen reports the user's current access to everything as its access
            // value.
            File signInScreenFile = mNewsPaywallHtmlProvider.getSignInScreenFile();
            if (signInScreenFile != null) {
                signInFlowViewPresenter = new PurchaseFlowViewPresenter(
                        mPaywallHttpServer.getListeningPort(),
                        mNewsPaywallHtmlProvider,
                        signInScreenFile,
                        controlsContainer,
                        newsPaywall,
                        paywallIapContext,
                        () -> issueAccessProvider().accessToEverything().getStringValue(),
                        ""
                );
                // The interactor receives the presenter's events and drives the purchase manager;
                // each presenter gets its own interactor.
                PurchaseFlowInteractor purchaseFlowInteractor = new PurchaseFlowInteractor(
                        signInFlowViewPresenter,
                        mPurchaseManager,
                        paywallIapContext,
                        null
                );
                signInFlowViewPresenter.setListener(purchaseFlowInteractor);
            }

            File registerUserScreenFile = mNewsPaywallHtmlProvider.getRegisterFile();
            if (registerUserScreenFile != null) {
                registerUserPresenter = new PurchaseFlowViewPresenter(
                        mPaywallHttpServer.getListeningPort(),
                        mNewsPaywallHtmlProvider,
                        registerUserScreenFile,
                        controlsContainer,
                        newsPaywall,
                        paywallIapContext,
                        () -> issueAccessProvider().accessToEverything().getStringValue(),
                        ""
                );
                PurchaseFlowInteractor purchaseFlowInteractor = new PurchaseFlowInteractor(
                        registerUserPresenter,
                        mPurchaseManager,
                        paywallIapContext,
                        null
                );
                registerUserPresenter.setListener(purchaseFlowInteractor);
            }

            File paywallFile = mNewsPaywallHtmlProvider.getPaywallScreenFile();
            boolean hasPaywallFile = paywallFile != null;
            // The general paywall presenter also needs an issue metadata URL in the app config;
            // without one it stays null even when the paywall file exists.
            if (appConfig != null && appConfig.getEditionsIssueMetadataUrl() != null && hasPaywallFile) {
                paywallPresenter = new PurchaseFlowViewPresenter(
                        mPaywallHttpServer.getListeningPort(),
                        mNewsPaywallHtmlProvider,
                        paywallFile,
                        controlsContainer,
                        newsPaywall,
                        paywallIapContext,
                        () -> IssueAccess.UNKNOWN.getStringValue(),
                        ""
                );
                PurchaseFlowInteractor purchaseFlowInteractor = new PurchaseFlowInteractor(
                        paywallPresenter,
                        mPurchaseManager,
                        paywallIapContext,
                        null
                );
                paywallPresenter.setListener(purchaseFlowInteractor);
            }

            // Built from the same paywall file as the presenter above but with the purchase flow
            // context value, and it does not require the metadata URL.
            if (paywallFile != null) {
                finishPurchasePresenter = new PurchaseFlowViewPresenter(
                        mPaywallHttpServer.getListeningPort(),
                        mNewsPaywallHtmlProvider,
                        paywallFile,
                        controlsContainer,
                        newsPaywall,
                        paywallIapContext,
                        () -> IssueAccess.UNKNOWN.getStringValue(),
                        PurchaseFlowType.PURCHASE_FLOW_CONTEXT_PURCHASE.getValue()
                );
                PurchaseFlowInteractor paywallPresenter2 = new PurchaseFlowInteractor(
                        finishPurchasePresenter,
                        mPurchaseManager,
                        paywallIapContext,
                        null
                );
                finishPurchasePresenter.setListener(paywallPresenter2);
            }

        } else {
            // Without a paywall, IAP restoring is still configured, with paywall support off and
            // no purchase manager.
            IapRestorerHolder.INSTANCE.configure(
                    isMaggioEnabled,
                    false,
                    null,
                    () -> LibraryActivity.this
            );
        }

        // Preview deployments hide the title and home icon if an action bar exists.
        if (LibraryDeployment.isPreview()) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);
            }
        }

        ReviewPromptManager reviewPromptManager = ReviewPromptManager.Companion.getConfiguredInstance();
        if (reviewPromptManager != null) {
            reviewPromptManager.opportunityToDisplayPrompt(this);
        }

        PaywallViewPresenterHolder.INSTANCE.setPaywallViewPresenter(mNavigationCoordinator);
        // The alerts coordinator gets this activity as its context; onDestroy sets it back to
        // null.
        EntitlementsAlertsCoordinatorHolder.INSTANCE.getEntitlementsAlertsCoordinator().setContext(this);

        // Effectively-final copies so the config selector lambda below can capture the presenters.
        PurchaseFlowViewPresenter registerUserPresenterFinal = registerUserPresenter;
        PurchaseFlowViewPresenter paywallPresenterFinal = paywallPresenter;
        PurchaseFlowViewPresenter finishPurchasePresenterFinal = finishPurchasePresenter;
        PurchaseFlowViewPresenter signInFlowViewPresenterFinal = signInFlowViewPresenter;
        WelcomeViewPresenter welcomeViewPresenterFinal = welcomeViewPresenter;
        // A missing tab group list stays null, while missing tab configurations become an empty
        // list.
        List<TabGroupConfig> tabGroupsList = (appConfig != null && appConfig.tabGroups != null) ? Arrays.asList(appConfig.tabGroups) : null;
        List<TabConfiguration> tabConfigList = (appConfig != null && appConfig.tabConfigurations != null) ? Arrays.asList(appConfig.tabConfigurations) : new ArrayList<>();
        // The article provider is created only when filtered tab configurations exist; otherwise
        // IntentChecker and UniversalLinkOpener receive null.
        TabConfiguration[] tabConfigurationsFilteredWithTabGroups = mUserProfile.getTabConfigurationsFilteredWithTabGroups();
        if (tabConfigurationsFilteredWithTabGroups != null) {
            mNewsArticleProvider = new PushNewsArticleProvider(tabConfigurationsFilteredWithTabGroups);
        }
        // Article and section openers are registered in the provider only when the app config has
        // a news configuration.
        if (appConfig != null && appConfig.newsConfig != null) {
            newsArticleOpenerController = new NewsArticleOpenerController(this, LibraryActivity.this,
                    mUserProfile);

            provider.getNewsArticleOpenerFactory().update(newsArticleOpenerController);

            NewsSectionOpenerController newsSectionOpenerController = new NewsSectionOpenerController(appConfig.newsConfig.getSectionBaseUrl());

            provider.getNewsSectionOpenerFactory().update(newsSectionOpenerController);

        }

        // Runs after the news openers and the article provider are set, because the intent checker
        // is given them.
        checkForNotificationIntent(appConfig);

        // Each emission rebuilds the view controller and the navigation coordinator. Only a Spec
        // selection can turn on the external-URL pop-up, using its specification's enable flag;
        // any other selection leaves it false. Errors are only logged.
        Disposable disposable = ConfigSelectorHolder.INSTANCE.getSpecObservable().subscribe(selection -> {
            boolean showPopUpForExternalUrl = false;
            if (selection instanceof ConfigSelector.Selection.Spec) {
                showPopUpForExternalUrl = ((ConfigSelector.Selection.Spec) selection).getSpecification().getEnable();
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            BottomNavigationView bottomTabBarView = findViewById(R.id.m_bottom_navigation_bar);
            // Falls back to the default bottom bar configuration when the app config has none.
            BottomTabBarConfiguration bottomTabBarConfiguration = appConfig != null ? appConfig.bottomTabBarConfiguration : null;
            if (bottomTabBarConfiguration == null) {
                bottomTabBarConfiguration = BottomTabBarConfiguration.Companion.defaultConfig();
            }
            boolean isMaggioEnabledInside = appConfig != null && appConfig.isMaggioEnabled();
            LibraryViewController libraryViewController = new LibraryViewController(
                    LibraryActivity.this, fragmentManager, bottomTabBarView, bottomTabBarConfiguration, tabConfigList, tabGroupsList, isMaggioEnabledInside, showPopUpForExternalUrl
            );
            // Publishing the controller releases any showIssue, goToTab or showAndOpenIssue call
            // that was waiting for it.
            libraryViewControllerBehaviorSubject.onNext(libraryViewController);
            // The coordinator is rebuilt with the same presenters, stored in the holder, and then
            // asked to show the privacy policy and welcome views.
            mNavigationCoordinator = new NavigationCoordinator(privacyPolicyPresenter,
                    welcomeViewPresenterFinal,
                    signInFlowViewPresenterFinal,
                    registerUserPresenterFinal,
                    paywallPresenterFinal,
                    finishPurchasePresenterFinal,
                    mFragmentPresenter
            );
            mNavigationCoordinatorHolder.setNavigationCoordinator(mNavigationCoordinator);
            showInitialViewsFromNavigation();
        }, Log::error);
        mDisposeBag.add(disposable);

        // When the saved-articles service exists, each login-required signal opens the modal
        // sign-in view, if the coordinator has been built by then.
        provider.getSavedArticlesService().get(sas -> {
            SavedArticlesService savedArticlesService = sas.getValue();
            if (savedArticlesService != null) {
                Disposable loginRequiredDisposable = savedArticlesService.getLoginRequired().subscribe(unit -> {
                    if (mNavigationCoordinator != null) {
                        mNavigationCoordinator.showModalSignInView(null, new HashMap<>());
                    }
                });
                mDisposeBag.add(loginRequiredDisposable);
            }
            return null;
        });
    }

    @Override
    public void onDestroy() {
        // Subscriptions are disposed first, so no late emission reaches views that are being torn
        // down.
        mDisposeBag.dispose();
        if (mPurchaseManager != null) {
            mPurchaseManager.dispose();
        }
        if (mAutomaticIapRestorer != null) {
            mAutomaticIapRestorer.invalidate();
        }

        // Clears the ad registry's context so it no longer refers to this activity.
        AdViewProviderRegistry adViewProviderRegistry = AdViewProviderRegistryHolder.INSTANCE.getAdViewProviderRegistry();
        if (adViewProviderRegistry != null) {
            adViewProviderRegistry.updateContext(null);
        }

        if (mPaywallHttpServer != null) {
            mPaywallHttpServer.stop();
        }
        // Holders that were given this activity or its coordinator are cleared before the activity
        // goes away.
        PaywallViewPresenterHolder.INSTANCE.setPaywallViewPresenter(null);
        EntitlementsAlertsCoordinatorHolder.INSTANCE.getEntitlementsAlertsCoordinator().setContext(null);
        // The controller exists only if the config selector emitted at least once.
        if (libraryViewControllerBehaviorSubject.getValue() != null) {
            libraryViewControllerBehaviorSubject.getValue().onDestroyView();
        }
        BookLibraryController bookLibraryController = BooksGateway.bookLibraryController();
        if (bookLibraryController != null) {
            bookLibraryController.onDestroyView(this);
        }
        super.onDestroy();
    }

    @Override
    public void onAppConfigUpdated() {
        // Reapplies colors and bookmarks and re-evaluates the app-config alert; the tabs built in
        // onCreate are not rebuilt here.
        configureUI();
        configureBookmarks();
        showAppConfigAlertIfNeeded(mUserProfile);
        if (mNotificationsManager != null) {
            mNotificationsManager.updateRegistration();
        }
    }

    @Override
    public void onSpringboardIssueSelected(String tag) {
        goToTab(tag);
    }

    @Override
    public void onSpringboardEditorialPickSelected(EditorialPick pick) {
        // Editorial picks open the issue by its guid at the picked page.
        showAndOpenIssue(pick.getMaggioGuid(), pick.getPageNumber());
    }

    @Override
    public void onSignIn(CatalogEntry entry) {
        // Sign-in started from an issue asks the sign-in screen to keep the current page.
        Bundle bundle = new Bundle();
        bundle.putBoolean("keep_current_page", true);
        showLogin(entry, bundle);
    }

    @Override
    public void showLogin() {
        showLogin(null, null);
    }

    @Override
    public void syncIssues(String purchaseDetails) {
        // The library sync always runs; entitlements are only refreshed when purchase details are
        // given.
        mLibrarySync.syncIssues();
        refreshEntitlements(purchaseDetails);
    }

    @Override
    public void onIssueSelected(CatalogEntry entry, View sourceView, int tab) {
        // mOpeningIssue is cleared so a late ready result for an earlier issue does not start the
        // reader for it.
        LibraryAnalytics.INSTANCE.write(IssueEventDecorator.decorate(Event.create("Tapped Issue in grid").withAttribute("Tab", tab), new IssueAnalyticsInformation(entry)));
        mSelectedIssue = entry;
        mOpeningIssue = null;
        openIssue(entry);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A true flag means the user is returning from the reader.
        if (mOpening) {
            mScreenTracker.currentScreenChanged("ClosingIssue");
        }

        if (isFinishing()) {
            return;
        }
        mOpening = false;

        // The hint is reset before the receiver is registered again; see mIsInSyncHint.
        mIsInSyncHint = false;
        IntentFilter intentFilter = new IntentFilter("fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED");
        intentFilter.addAction("fi.selbenix.maggio.library.intent.action.SYNC_START");
        intentFilter.addAction("fi.selbenix.maggio.library.intent.action.SYNC_END");
        mBroadcastManager.registerReceiver(mLocalBroadcastReceiver, intentFilter);

        boolean isPreview = LibraryDeployment.isPreview();
        boolean isAuthenticated = mUserProfile.isAuthenticated();
        // A preview deployment with no signed-in user asks for sign-in instead of syncing;
        // mIsFinishing stops this during the delayed finish after a cancelled sign-in.
        boolean needsPreviewSignIn = (isPreview && !isAuthenticated && !mIsFinishing);
        if (needsPreviewSignIn) {
            ActivityHelpers.startSignInForResult(this);
            mScreenTracker.currentScreenChanged("PreviewSignIn");
        } else {
            synchronizeContent();
        }
        // Both alerts are re-evaluated on each resume; nag rules decide whether they show again.
        showAppConfigAlertIfNeeded(mUserProfile);
        showIssuesJsonAlertIfNeeded(mUserProfile);

        // Also called after the coordinator is built; nothing happens until the coordinator
        // exists.
        showInitialViewsFromNavigation();
    }

    @Override
    public void onPause() {
        // Drops any delayed issue-open retry so it cannot fire while the activity is paused.
        mHandler.removeMessages(LibraryActivityMessages.MSG_OPEN_ISSUE.getValue());
        mBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
        super.onPause();
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onSaveInstanceState(Bundle outState) {
        // We don't want to store any state.
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Preview deployments handle sign-in results differently from normal ones.
        boolean needsPreviewSignIn = LibraryDeployment.isPreview();
        mScreenTracker.currentScreenChanged("ReturnToFrontSection");

        // 1 is the sign-in request, 4328 the product detail request
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // In a preview a successful sign-in leads to the account picker and closes the
                // library.
                if (needsPreviewSignIn) {
                    startActivity(new Intent(this, AccountPickerActivity.class));
                    finish();
                } else {
                    Log.debug("sign-in success for requested uri: " + intent);
                    // After a normal sign-in, the issue chosen before sign-in is opened, since
                    // mSelectedIssue still holds it.
                    if (mSelectedIssue != null) {
                        downloadOrOpenIssue(mSelectedIssue);
                    }
                }
            } else if (resultCode == RESULT_CANCELED && needsPreviewSignIn && !mUserProfile.isAuthenticated()) {
                // a cancelled preview sign-in closes the activity after a short delay
                mIsFinishing = true;
                mHandler.postDelayed(this::finish, WAIT_SYNC_COMPLETE_MILLIS);
            }

        } else if (requestCode == 4328) {
            if (resultCode == RESULT_OK) {
                // A missing purchase type reads as -1, which showPurchaseToast logs as unknown,
                // and no issue is marked as waiting.
                int purchaseType = intent.getIntExtra("purchase_type", -1);
                showPurchaseToast(purchaseType);
                // Type 0 is the purchase case in showPurchaseToast; the selected issue is kept so
                // it opens once the sync grants access.
                if (purchaseType == 0) {
                    mIssueWaitingForPurchase = mSelectedIssue;
                }
                // Issues are synced after each successful product-detail result, whatever its
                // purchase type.
                syncIssuesAfterPurchase(intent);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onBookmarkSelected(String maggioGuid, int pageIndex) {
        showAndOpenIssue(maggioGuid, pageIndex);
    }

    @Override
    public void onBackPressed() {
        BookLibraryController bookLibraryController = BooksGateway.bookLibraryController();
        // The books library gets the first chance to consume back presses.
        if (bookLibraryController != null && bookLibraryController.handleBackPressed()) {
            Log.debug("Books intercepted back button press");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Preview deployments and issues the user can access are opened at once. An unauthorized issue
     * during a sync is retried after 500 ms through the handler, in case the sync grants access.
     * Otherwise the detail view or sign-in is shown. The entry is not stored here, so
     * downloadOrOpenIssue still needs it in mSelectedIssue or mIssueWaitingForPurchase.
     */
    public void openIssue(CatalogEntry entry) {
        if (LibraryDeployment.isPreview() || hasAccessToIssue(entry)) {
            downloadOrOpenIssue(entry);
        } else if (mIsInSyncHint) {
            Log.verbose("issue not authorized but sync in progress, delaying for a moment...");
            Message message = mHandler.obtainMessage(LibraryActivityMessages.MSG_OPEN_ISSUE.getValue(), entry);
            mHandler.sendMessageDelayed(message, WAIT_SYNC_COMPLETE_MILLIS);
        } else {
            showDetailViewOrSignIn(entry);
        }
    }

    @Override
    public void onIssueDownloadFailedWithNoEntitlements(UUID uuid) {
        if (mNavigationCoordinator != null) {
            // The paywall receives the entry only when the failed UUID is the issue being opened;
            // otherwise it gets null.
            CatalogEntry entry = mOpeningIssue != null && mOpeningIssue.getUuid().equals(uuid) ? mOpeningIssue : null;
            mNavigationCoordinator.showPaywallViewIfNeeded(entry, new HashMap<>());
        }
    }

    @Override
    public void onDownloadProcessFinished(UUID uuid, Boolean data, Throwable e) {
    }

    @Override
    public void onIssueReady(UUID issueUuid, Intent intent) {
        // A null intent ends the attempt without starting anything.
        if (intent == null) {
            Log.error("Null intent opening an issue.");
            return;
        }
        // Starts the reader only for the issue being opened, when no launch is in progress and the
        // activity is not finishing; other ready results are just logged.
        if (mOpeningIssue != null && mOpeningIssue.getUuid().equals(issueUuid) && !mOpening && !isFinishing()) {
            Log.debug("opening reading activity");
            LibraryAnalytics.INSTANCE.write(IssueEventDecorator.decorate(Event.create("Opened issue"), new IssueAnalyticsInformation(mOpeningIssue)));
            mOpening = true;
            // Passes the product tag and, when a profile exists, the spread selection frame color
            // to the reader.
            intent.putExtra("ProductTag", mOpeningIssue.getProductTag());
            if (mUserProfile != null) {
                intent.putExtra("MaggioSpreadSelectionColor", mUserProfile.getUIConfiguration().getColorsConfiguration().getSpreadSelectionFrameColor());
            }
            startActivity(intent);
            mScreenTracker.currentScreenChanged("OpenIssue");
            // Cleared after launching, so a second ready callback for the same issue does not open
            // it twice.
            mOpeningIssue = null;

            ReviewPromptManager reviewPromptManager = ReviewPromptManager.Companion.getConfiguredInstance();
            if (reviewPromptManager != null) {
                reviewPromptManager.getTracker().onUserOpenIssue();
            }
        } else {
            Log.debug("uri does not match expected, uri: " + issueUuid + ", mOeningIssue: " + mOpeningIssue + ", or already opening: " + mOpening + ", or isFinishing(): " + isFinishing());
        }
    }

    @Override
    public SelectionItemAction tryToOpenUniversalLink(String link, Function1<? super Boolean, Unit> callback) {
        AppConfig appConfig = mUserProfile.getAppConfig();
        if (appConfig == null) {
            return SelectionItemAction.NOT_HANDLED;
        }
        NewsConfig config = appConfig.newsConfig;
        if (config == null) {
            return SelectionItemAction.NOT_HANDLED;
        }
        String universalLinkParserJs = config.getUniversalLinkParserJs();
        if (universalLinkParserJs == null) {
            return SelectionItemAction.NOT_HANDLED;
        }

        // Remote articles are supported only when the news configuration has a remote articles
        // config.
        NewsRemoteArticlePresenter newsRemoteArticlePresenter = (config.getRemoteArticlesConfig() != null) ? new NewsRemoteArticlePresenter(config.getRemoteArticlesConfig()) : null;

        UniversalLinkOpener universalLinkOpener =
                new UniversalLinkOpener(universalLinkParserJs,
                        this,
                        mNewsArticleProvider,
                        mUserProfile,
                        mLocaleContext,
                        appConfig,
                        (bookmarkSelected, pageIndex) -> {
                            onBookmarkSelected(bookmarkSelected.getGuid(), pageIndex);
                            return null;
                        },
                        (selectedIssue) -> {
                            showIssue(selectedIssue);
                            return null;
                        },
                        (tabTag) -> {
                            goToTab(tabTag);
                            return null;
                        },
                        (sectionUrl) -> {
                            openSectionUrl(sectionUrl);
                            return null;
                        },
                        (parameters) -> {
                            // The sign-in, register and paywall callbacks do nothing until the
                            // navigation coordinator has been built.
                            if (mNavigationCoordinator != null) {
                                mNavigationCoordinator.showModalSignInView(null, parameters);
                            }
                            return null;
                        },
                        (parameters) -> {
                            if (mNavigationCoordinator != null) {
                                mNavigationCoordinator.showModalRegisterUserView(null, parameters);
                            }
                            return null;
                        },
                        (parameters) -> {
                            if (mNavigationCoordinator != null) {
                                mNavigationCoordinator.showIapPaywallView(parameters);
                            }
                            return null;
                        },
                        issueAccessProvider(),
                        newsRemoteArticlePresenter
                );

        UniversalLinkAction universalLinkAction = universalLinkOpener.tryToOpenUniversalLink(link, callback);
        universalLinkOpener.invalidate();
        // Presented articles or editions map to PRESENTED; section, sign-in, register and purchase
        // actions map to NAVIGATION_HANDLED; anything else to NOT_HANDLED.
        switch (universalLinkAction) {
            case ARTICLE_PRESENTED:
            case EDITION_PRESENTED:
                return SelectionItemAction.PRESENTED;
            case SECTION_NAVIGATION:
            case SIGN_IN:
            case REGISTER_USER:
            case PURCHASE_FLOW:
                return SelectionItemAction.NAVIGATION_HANDLED;
            case NOT_HANDLED:
                return SelectionItemAction.NOT_HANDLED;
            default:
                return SelectionItemAction.NOT_HANDLED;
        }
    }

    /**
     * Unknown access counts as access only for an authenticated user; an anonymous user with
     * unknown access gets false, so openIssue shows the detail view or sign-in.
     */
    private boolean hasAccessToIssue(CatalogEntry issue) {
        IssueAccess access = issueAccessProvider().accessToIssue(issue);
        return access == IssueAccess.HAS_ACCESS || (access == IssueAccess.UNKNOWN && mUserProfile.isAuthenticated());
    }

    /**
     * The multi-entitlements provider is fetched on first use and then cached.
     */
    private IssueAccessInformationProvider issueAccessProvider() {
        if (mIssueAccessProvider == null) {
            mIssueAccessProvider = MultiEntitlementsProviderHolder.INSTANCE.getMultiEntitlementsProvider();
        }
        return mIssueAccessProvider;
    }

    /**
     * Acts only on the selected issue or the one waiting for purchase, matched by guid. It becomes
     * the issue to open only when no purchase is pending or the pending issue is the selected
     * object itself. Example: after buying A, both fields hold A, so when the sync completes A is
     * stored, downloaded and later opened; if B is picked while A is pending, B downloads but is
     * not opened.
     */
    private void downloadOrOpenIssue(CatalogEntry issue) {
        if (issue == null) {
            return;
        }
        boolean entryEqualSelected = mSelectedIssue != null && issue.getGuid().equals(mSelectedIssue.getGuid());
        boolean entryEqualWaitingPurchased = mIssueWaitingForPurchase != null && issue.getGuid().equals(mIssueWaitingForPurchase.getGuid());
        if (entryEqualSelected || entryEqualWaitingPurchased) {
            Log.verbose("requesting download for issue: " + issue.getGuid());
            boolean storeIssue = mIssueWaitingForPurchase == null || mIssueWaitingForPurchase == mSelectedIssue;
            if (storeIssue) {
                mOpeningIssue = issue;
            } else {
                Log.debug("Skip opening Issue.");
            }
            // Cleared so a repeated request for the same issue is ignored until the user selects
            // it again.
            mSelectedIssue = null;
            // The same request toggles: a second tap during a download cancels it instead of
            // starting another.
            if (!IssueDownloader.INSTANCE.isIssueDownloading(issue.getUuid())) {
                IssueDownloader.INSTANCE.download(issue.getUuid(), LibraryActivity.this);
                LibraryAnalytics.INSTANCE.write(IssueEventDecorator.decorate(Event.create("Download button touched"), new IssueAnalyticsInformation(issue)));
            } else {
                IssueDownloader.INSTANCE.cancelDownload(issue.getUuid(), false);
                LibraryAnalytics.INSTANCE.write(IssueEventDecorator.decorate(Event.create("Stopped download"), new IssueAnalyticsInformation(issue)));
            }
        } else {
            Log.verbose("downloadOrOpenIssue request for " + issue.getGuid() + ", but another already selected: " + mSelectedIssue);
        }
    }

    private void showDetailView(CatalogEntry entry) {
        // The product-detail screen gets the issue URI and its product and display extras; its
        // result comes back to onActivityResult under request code 4328.
        Intent i = new Intent(Intent.ACTION_VIEW, MaggioIssueUriProvider.INSTANCE.uriForIssue(entry), this, ProductDetailActivity.class);
        i.putExtra("single_product_id", entry.getSingleProductIdentifier());
        i.putExtra("bundle_product", entry.getBundleProductIdentifier());
        i.putExtra("subscription_product_ids", entry.getSubscriptionProductIdentifiers());
        i.putExtra("purchases_description", entry.getPurchasesDescription());
        i.putExtra("product_name", entry.getProductName());
        i.putExtra("name", entry.getName());
        i.putExtra("cover_image_url", entry.getCoverImageUrl());
        i.putExtra("cover_image_size", entry.getCoverImageSize());
        i.putExtra("description", entry.getDescription());
        // The detail screen offers login only when login is enabled and configured and the user is
        // not signed in.
        boolean displayLogin = mUserProfile.isUserLoginEnabled() && mUserProfile.hasLoginViewConfiguration() && !mUserProfile.isAuthenticated();
        i.putExtra("display_login", displayLogin);
        startActivityForResult(i, 4328);
        mScreenTracker.currentScreenChanged("ShowDetail");
    }

    /**
     * In-app products take priority over sign-in; when neither applies, nothing is shown.
     */
    private void showDetailViewOrSignIn(CatalogEntry entry) {
        if (mUserProfile == null) {
            return;
        }
        if (mUserProfile.isIapEnabled() && entry.getContainsIapProducts()) {
            showDetailView(entry);
        } else if (mUserProfile.isUserLoginEnabled() && mUserProfile.hasLoginViewConfiguration() && !mUserProfile.isAuthenticated()) {
            onSignIn(entry);
        }
    }

    /**
     * The welcome view is asked for only after the privacy policy step completes, so the two never
     * compete for the screen.
     */
    private void showInitialViewsFromNavigation() {
        if (mNavigationCoordinator != null) {
            mNavigationCoordinator.showModalPrivacyPolicyFragmentIfNeeded(() -> {
                mNavigationCoordinator.showModalWelcomeViewIfNeeded(() -> null);
                return null;
            });
        }
    }

    /**
     * Called from onCreate and on each app-config update, so theme colors follow the current
     * configuration.
     */
    private void configureUI() {
        mUiConfiguration = mUserProfile.getUIConfiguration();
        ColorConfiguration colorConfiguration = mUiConfiguration.getColorsConfiguration();
        Window window = getWindow();
        window.setStatusBarColor(colorConfiguration.getColorPrimaryDark().colorForCurrentTheme(this));
        window.setBackgroundDrawable(new ColorDrawable(colorConfiguration.getLibraryBackgroundColor().colorForCurrentTheme(this)));
    }

    @SuppressLint("ApplySharedPref")
    private void storeCurrentPageIndexForIssue(String issueId, int pageNumber) {
        SharedPreferences.Editor edit = AndroidVersionUtils.legacyPreferences(this).edit();
        edit.putInt("lastPageIndex." + issueId, pageNumber - 1);
        edit.commit();
    }

    /**
     * Passes the purchase details from the product-detail result to syncIssues, which also uses
     * them to refresh entitlements.
     */
    private void syncIssuesAfterPurchase(Intent intent) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SELECTED_ISSUE, intent.getData());
        String purchaseDetails = intent.getStringExtra("purchase_details");
        bundle.putString("purchase_details", purchaseDetails);
        syncIssues(purchaseDetails);
    }

    /**
     * No refresh happens without a provider or purchase details.
     */
    private void refreshEntitlements(String purchaseDetails) {
        if (mDistEntitlementsProvider != null && purchaseDetails != null) {
            mDistEntitlementsProvider.refreshEntitlements(purchaseDetails);
        }
    }

    /**
     * Purchases are restored first and the sync runs in the callback; null details sync without
     * refreshing entitlements.
     */
    private void synchronizeContent() {
        if (mAutomaticIapRestorer != null) {
            mAutomaticIapRestorer.restoreMaggioPurchases(purchaseDetails -> {
                if (purchaseDetails != null) {
                    syncIssues(purchaseDetails);
                } else {
                    syncIssues(null);
                }
                return null;
            });
        }
    }

    /**
     * Only opens the pending issue when access now exists; otherwise it stays pending for the next
     * issues sync.
     */
    private void onIssuesSyncCompleted() {
        if (mIssueWaitingForPurchase != null && hasAccessToIssue(mIssueWaitingForPurchase)) {
            downloadOrOpenIssue(mIssueWaitingForPurchase);
            mIssueWaitingForPurchase = null;
        }
    }

    /**
     * Examines the launching intent once from onCreate; notification targets are routed to the
     * same bookmark, issue, tab and section handlers used for universal links.
     */
    private void checkForNotificationIntent(AppConfig appConfig) {
        NewsRemoteArticlePresenter newsRemoteArticlesPresenter = null;
        NewsConfig newsConfig;
        if (appConfig != null && (newsConfig = appConfig.newsConfig) != null && newsConfig.getRemoteArticlesConfig() != null) {
            newsRemoteArticlesPresenter = new NewsRemoteArticlePresenter(appConfig.newsConfig.getRemoteArticlesConfig());
        }
        new IntentChecker(
                this,
                mNewsArticleProvider,
                mUserProfile,
                mLocaleContext,
                mNotificationsManager,
                appConfig,
                (bookmarkArticle, pageIndex) -> {
                    onBookmarkSelected(bookmarkArticle.getGuid(), pageIndex);
                    return null;
                },
                (issue) -> {
                    showIssue(issue);
                    return null;
                },
                (tab) -> {
                    goToTab(tab);
                    return null;
                },
                (section) -> {
                    openSectionUrl(section);
                    return null;
                },
                issueAccessProvider(), (newsRemoteArticlesPresenter))
                .checkIntent(getIntent());
    }

    /**
     * A paywall-style sign-in configuration uses the modal sign-in view when the coordinator
     * exists; otherwise the sign-in activity is started with the issue's URI, if any.
     */
    private void showLogin(final CatalogEntry entry, final Bundle extras) {
        AppConfig appConfig = mUserProfile.getAppConfig();
        boolean isPaywallSignInConfiguration = appConfig != null && appConfig.loginViewConfiguration != null && appConfig.loginViewConfiguration.isPaywallSignInConfiguration();
        if (isPaywallSignInConfiguration) {
            if (mNavigationCoordinator != null) {
                mNavigationCoordinator.showModalSignInView(entry, new HashMap<>());
                return;
            }
        }
        ActivityHelpers.startSignInForResult(LibraryActivity.this, entry != null ? MaggioIssueUriProvider.INSTANCE.uriForIssue(entry) : null, extras);
        mScreenTracker.currentScreenChanged("ShowSignIn");
    }

    /**
     * UUID.fromString throws IllegalArgumentException for a guid that is not a UUID; an unknown
     * issue is ignored.
     */
    private void showAndOpenIssue(String maggioGuid, int pageNumber) {
        if (mIssueCatalog == null) {
            return;
        }
        MaggioIssue issue = mIssueCatalog.issue(UUID.fromString(maggioGuid));
        if (issue != null) {
            showAndOpenIssue(issue, pageNumber);
        }
    }

    /**
     * Nag type 0 shows the alert on each call; other types show it only when its identifier
     * differs from the last one shown. Example: last shown "a", alert "a" with nag type 1 gives no
     * dialog; alert "b" is shown and "b" stored. With no alert the stored identifier is removed,
     * so a later alert is shown.
     */
    private void showIssuesJsonAlertIfNeeded(UserProfile userProfile) {
        AlertConfiguration alertConfiguration = userProfile.issuesJsonAlertConfigurationStore.getAlertConfiguration();

        String lastShownIdentifier = userProfile.getLastIssuesJsonAlertIdentifier();

        if (alertConfiguration != null && (alertConfiguration.title == null || alertConfiguration.identifier == null)) {
            Log.warn("Alert configuration is missing required information.");
            return;
        }

        // Show the alert if its nag type is 0 or it has not been shown yet.
        if (alertConfiguration != null && (alertConfiguration.getNagType() == 0 || lastShownIdentifier == null || !alertConfiguration.identifier.equals(lastShownIdentifier))) {
            boolean shown = showAlert(alertConfiguration);
            if (shown) {
                userProfile.setLastIssuesJsonAlertIdentifier(alertConfiguration.identifier);
            }
        } else if (alertConfiguration == null || alertConfiguration.identifier == null) {
            userProfile.removeLastIssuesJsonAlertIdentifier();
        }
    }

    /**
     * Follows the same rules as the issues.json alert but reads the alert from the app config and
     * keeps its own last-shown identifier; nothing happens without an app config.
     */
    private void showAppConfigAlertIfNeeded(UserProfile userProfile) {
        AppConfig appConfig = userProfile.getAppConfig();
        if (appConfig == null) {
            return;
        }
        AlertConfiguration alertConfiguration = appConfig.alertConfiguration;
        String lastShownIdentifier = userProfile.getLastAlertIdentifier();

        if (alertConfiguration != null && (alertConfiguration.title == null || alertConfiguration.identifier == null)) {
            Log.warn("Alert configuration is missing required information.");
            return;
        }

        // Show the alert if its nag type is 0 or it has not been shown yet.
        if (alertConfiguration != null && (alertConfiguration.getNagType() == 0 || lastShownIdentifier == null || !alertConfiguration.identifier.equals(lastShownIdentifier))) {
            boolean shown = showAlert(alertConfiguration);
            if (shown) {
                userProfile.setLastAlertIdentifier(alertConfiguration.identifier);
            }
        } else if (alertConfiguration == null || alertConfiguration.identifier == null) {
            userProfile.removeLastAlertIdentifier();
        }
    }

    /**
     * The title goes into a padded custom TextView. Buttons become list items that open their
     * action URL, and items without a URL just close the dialog; with no buttons a single neutral
     * button dismisses it. Returns false if creating or showing the dialog throws.
     */
    public boolean showAlert(AlertConfiguration alertConfiguration) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView textView = new TextView(this);
        textView.setText(alertConfiguration.title);
        int padding = getResources().getDimensionPixelSize(R.dimen.m_activity_horizontal_margin);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.m_alert_font_size));
        builder.setCustomTitle(textView);
        AlertConfiguration.Button[] buttons = alertConfiguration.buttons;
        int buttonCount = buttons != null ? buttons.length : 0;
        if (buttonCount > 0) {
            String[] buttonNames = new String[buttonCount];
            for (int i = 0; i < buttonCount; i++) {
                buttonNames[i] = buttons[i].title;
            }
            builder.setItems(buttonNames, (dialog, item) -> {
                String actionUrl = buttons[item].actionUrl;
                if (actionUrl != null) {
                    CommonIntentLauncher.openUrl(actionUrl, LibraryActivity.this);
                }
            });
        } else {
            builder.setNeutralButton(mLocaleContext.getString(R.string.ui_neutral_button_title), null);
        }
        try {
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        } catch (Exception e) {
            Log.error(e);
            return false;
        }
    }

    /**
     * Waits for the first published view controller, shows the product, then disposes its own
     * subscription.
     */
    private void showIssue(CatalogEntry selectedIssue) {
        CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(libraryViewControllerBehaviorSubject.firstElement().subscribe(value -> {
            value.showProduct(selectedIssue.getProductTag(), selectedIssue.getUuid(), () -> null);
            disposable.dispose();
        }));
    }

    /**
     * Waits for the first published view controller and disposes its subscription once the tab
     * switch is posted.
     */
    public void goToTab(String tabTag) {
        CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(libraryViewControllerBehaviorSubject.firstElement().subscribe(value -> {
            // Posted: a tab named by the launch intent comes from onCreate, and showTab needs the
            // scroller that the library's pages register in onResume.
            mHandler.post(() -> value.showTab(tabTag));
            disposable.dispose();
        }));
    }

    /**
     * Does nothing for a null URL or when no section opener factory or opener is available.
     */
    private static void openSectionUrl(UniversalLinkParserResult.SectionFrontUrl sectionUrl) {
        if (sectionUrl == null) {
            return;
        }
        NewsSectionOpenerFactory factory = Provider.INSTANCE.getNewsSectionOpenerFactory().getValue();
        if (factory != null) {
            NewsSectionOpener newsSectionOpener = factory.newSectionOpener();
            if (newsSectionOpener != null) {
                newsSectionOpener.openSection(sectionUrl);
            }
        }
    }


    /**
     * Stops at the first missing piece: profile config, bookmarks config, URL, a parseable URL or
     * the token refresher. Otherwise it configures the bookmarks provider, hands it to the reader
     * and refreshes it.
     */
    private void configureBookmarks() {
        String url = null;
        if (mUserProfile != null) {
            if (mUserProfile.getAppConfig() == null) {
                return;
            }
            if (mUserProfile.getAppConfig().bookmarksConfiguration == null) {
                return;
            }
            url = mUserProfile.getAppConfig().bookmarksConfiguration.getUrl();
        }
        if (url == null) {
            return;
        }
        URL parsedUrl = null;
        try {
            parsedUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (parsedUrl == null) {
            return;
        }
        if (mAuthorizationTokenRefresher == null) {
            return;
        }
        BookmarksProviderHolder.INSTANCE.configure(
                parsedUrl,
                AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(),
                AndroidVersionUtils.legacyPreferences(this),
                mUserProfile,
                mAuthorizationTokenRefresher
        );
        // Gives the reader the same bookmarks provider that the library just configured.
        fi.selbenix.maggio.library.util.MaggioPrivateApi.injectBookmarksGateway(fi.selbenix.maggio.reader.Maggio.getInstance(), BookmarksProviderHolder.INSTANCE.bookmarksProvider());
        refreshBookmarks();
    }

    /**
     * Type 0 shows the purchase toast and 1 the restore toast; any other value is logged and shows
     * nothing.
     */
    private void showPurchaseToast(int purchaseType) {
        int prompt;
        switch (purchaseType) {
            case 0:
                prompt = R.string.ui_purchase_successful;
                break;

            case 1:
                prompt = R.string.ui_restore_successful;
                break;

            default:
                Log.warn("Unknown purchase type.");
                return;
        }
        String messagePrompt = mLocaleContext.getString(prompt);
        Toast.makeText(this, messagePrompt, Toast.LENGTH_LONG).show();
    }

    private static void refreshBookmarks() {
        BookmarksProvider bookmarksProvider = BookmarksProviderHolder.INSTANCE.bookmarksProvider();
        if (bookmarksProvider != null) {
            bookmarksProvider.refresh();
        }
    }

    /**
     * Once the controller has shown the product, its callback stores the page and sets
     * mSelectedIssue, so downloadOrOpenIssue's guid check passes when openIssue runs.
     */
    private void showAndOpenIssue(final CatalogEntry issue, final int pageNumber) {
        CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(libraryViewControllerBehaviorSubject.firstElement().subscribe(value -> {
            value.showProduct(issue.getProductTag(), issue.getUuid(), () -> {
                storeCurrentPageIndexForIssue(issue.getGuid(), pageNumber);
                mSelectedIssue = issue;
                openIssue(issue);
                return null;
            });
            disposable.dispose();
        }));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.verbose("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

}
