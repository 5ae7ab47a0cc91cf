/*
 * Shows one ad inside a LinearLayout, either as a native layout built from a JSON config or as an
 * MRAID web view, and reports impressions and load failures through the ad manager's event
 * processor. A view must be configured once before didAppear, didDisappear or dispose do anything.
 * configure stores the ad, manager and listeners, registers the view, and starts a two-step
 * asynchronous load: the first step reads the native config from the ad directory, and the second
 * step builds the matching content view. Visibility flags are set by didAppear and cleared by
 * didDisappear, by detaching from the window or by the app going to the background; they decide
 * when an impression and its duration are posted. dispose tears everything down, and afterwards
 * each public call and each pending load step returns early.
 */
package fi.selbenix.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.ApplicationLifecycle;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdView extends LinearLayout {

    /**
     * Highest native config featureLevel this view accepts; a config above it falls back to the
     * MRAID web view.
     */
    private static final int AD_CONFIG_FEATURE_LEVEL = 1;
    /**
     * Native config file looked up in ad.getDir(); if it is absent or invalid, the MRAID path is
     * used instead.
     */
    private static final String AD_CONFIG_FILE_NAME = "richiead-index.json";

    /**
     * Each list runs its Runnables in insertion order; dispose clears all three.
     */
    private final List<Runnable> mViewDidAppearCallbacks = new ArrayList<>();
    private final List<Runnable> mViewDidDisappearCallbacks = new ArrayList<>();
    private final List<Runnable> mViewDidNotAppearCallbacks = new ArrayList<>();

    private boolean mDisposed;
    private Ad mAd;
    private Listener mListener;
    private InternalListener mInternalListener;
    private AdManagerInternal mAdManager;
    private RichieMraidEventProcessor mEventProcessor;
    /**
     * True once onAdLoaded has been delivered for the current page, so the listener is not
     * notified twice; an index page reload resets it.
     */
    private boolean mAdViewLoaded;
    /**
     * Sticky: once a web view load fails, every later impression is posted as an ad_load_failed
     * error instead.
     */
    private boolean mAdViewLoadFailed;
    private boolean mAdViewVisible;
    /**
     * Remembers that the view was visible when the app went to the background, so that returning
     * to the foreground can call didAppear again.
     */
    private boolean mAdViewVisibleButInBackground;
    /**
     * Set by the first successful didAppear and never cleared; dispose runs the didNotAppear
     * callbacks only while it is still false.
     */
    private boolean mAdViewShown;
    private ActivityLifecycleNotifier mActivityLifecycleNotifier;
    private ApplicationLifecycle mApplicationLifecycle;
    /**
     * Reset by each successful didAppear; impression durations are measured from it.
     */
    private Date mAdImpressionStart;

    /**
     * The child that holds the ad content, either the web view or the NativeView; it stays null
     * until the load completes.
     */
    private View mContentView;

    private MraidWebViewWrapper mMraidWebViewWrapper;
    private NativeView mNativeView;

    /**
     * Listener for basic ad events.
     */
    public interface Listener {
        void onAdLoaded(Ad ad);
    }

    /**
     * Listener for internal events.
     */
    public interface InternalListener {
        void onConsoleMessage(String message);
        void onEventReceived(String topic, String params);
        void onLinkClicked(String url);
    }

    public AdView(final Context context) {
        super(context);
    }

    public AdView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void configure(@NonNull final Ad ad, @NonNull final Listener listener) {
        // Uses no internal listener and an empty slot name.
        configure(ad, listener, null, "");
    }

    public void configure(@NonNull final SlotAdFlight slotAdFlight, @NonNull final Listener listener) {
        configure(slotAdFlight.getAd(), listener, null, slotAdFlight.getSlotName());

        // Depends on the configure call above having set mAdManager.
        Assertions.assertTrue(mAdManager != null);

        mAdManager.registerAdViewWithSlotAd(this, slotAdFlight);
    }

    public void configure(@NonNull final Ad ad,
                          @NonNull final Listener listener,
                          @Nullable final InternalListener internalListener,
                          @NonNull final String slotName) {
        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }

        // A view holds one ad for its lifetime, so a second configure call is ignored.
        if (mAd != null) {
            Log.error("An ad view is currently not reusable, please create a new one.");
            return;
        }

        // Both hooks exist only when the context is an Activity; otherwise they are null and
        // dispose skips them.
        mActivityLifecycleNotifier = createActivityLifecycleNotifier(getContext());
        mApplicationLifecycle = createApplicationLifecycle(getContext());
        mAdManager = ad.getAdManagerInternal();
        mAd = ad;
        mListener = listener;
        mInternalListener = internalListener;
        mEventProcessor = mAdManager.getEventProcessor();
        mAdManager.registerAdView(this, slotName);

        loadAdView(mAdManager, mAd, mEventProcessor);
    }

    public void didAppear() {
        Log.debug("");

        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }

        // Repeated calls are ignored so that the impression start time is not moved forward.
        if (mAdViewVisible) {
            Log.debug("Ad view has already been marked visible.");
            return;
        }

        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        // The wrapper is still null while the load is pending; in that case onWebViewLoaded
        // forwards didAppear once the page has loaded.
        if (mMraidWebViewWrapper != null) {
            mMraidWebViewWrapper.didAppear();
        }

        mAdImpressionStart = new Date();
        mAdViewVisible = true;
        mAdViewShown = true;

        for (final Runnable runnable : mViewDidAppearCallbacks) {
            runnable.run();
        }
    }

    public void didDisappear() {
        Log.debug("");

        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }

        if (!mAdViewVisible) {
            Log.debug("Ad view is not visible.");
            return;
        }

        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        if (mMraidWebViewWrapper != null) {
            mMraidWebViewWrapper.didDisappear();
        }

        // The impression is posted before the flag is cleared, using the start time recorded by
        // didAppear.
        postImpression(mAd.getIdentifier());

        mAdViewVisible = false;

        for (final Runnable runnable : mViewDidDisappearCallbacks) {
            runnable.run();
        }
    }

    /**
     * Releases the content view and lifecycle hooks, then clears every callback list. A second
     * call, or a call before configure, only logs. Since loading is asynchronous, disposing soon
     * after configure marks the view disposed and the pending load creates no content.
     */
    public void dispose() {
        Log.debug("");

        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }
        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        // The didNotAppear callbacks fire only when didAppear never succeeded during this view's
        // life.
        if (!mAdViewShown) {
            for (final Runnable runnable : mViewDidNotAppearCallbacks) {
                runnable.run();
            }
        }

        if (mMraidWebViewWrapper != null) {
            mMraidWebViewWrapper.dispose();
            mMraidWebViewWrapper = null;
        }

        if (mNativeView != null) {
            mNativeView.dispose();
            mNativeView = null;
        }

        if (mActivityLifecycleNotifier != null) {
            mActivityLifecycleNotifier.stopListeningForActivityLifecycleCallbacks();
            mActivityLifecycleNotifier = null;
        }

        if (mApplicationLifecycle != null) {
            mApplicationLifecycle.stopListeningForApplicationLifecycleCallbacks();
            mApplicationLifecycle = null;
        }

        mEventProcessor = null;
        mAdManager = null;
        mListener = null;
        mAd = null;
        mViewDidAppearCallbacks.clear();
        mViewDidDisappearCallbacks.clear();
        mViewDidNotAppearCallbacks.clear();

        // Set last; from now on the public methods and the pending async steps all return early.
        mDisposed = true;
    }

    @Override
    public void finalize() throws Throwable {
        try {
            if (!mDisposed) {
                throw new IllegalStateException("Ad view has not been disposed properly!");
            }
        }
        finally {
            super.finalize();
        }
    }

    /**
     * Runnables are not deduplicated, so adding the same one twice runs it twice.
     */
    public void addViewDidAppearCallback(@NonNull final Runnable runnable) {
        mViewDidAppearCallbacks.add(runnable);
    }

    public void addViewDidDisappearCallback(@NonNull final Runnable runnable) {
        mViewDidDisappearCallbacks.add(runnable);
    }

    public void addViewDidNotAppearCallback(@NonNull final Runnable runnable) {
        mViewDidNotAppearCallbacks.add(runnable);
    }

    @Nullable
    public WebViewWrapper getWebViewWrapper() {
        // Returns null for native ads and before the MRAID view has been created.
        return mMraidWebViewWrapper != null ? mMraidWebViewWrapper.getWebViewWrapper() : null;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mDisposed) {
            return;
        }

        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        // Detaching while visible closes the impression the same way didDisappear does, but it
        // neither notifies the wrapper nor runs the disappear callbacks.
        if (mAdViewVisible) {
            postImpression(mAd.getIdentifier());
            mAdViewVisible = false;
        }
    }

    private void loadAdView(final AdManagerInternal adManagerInternal,
                            @NonNull final Ad ad,
                            @NonNull final RichieMraidEventProcessor eventProcessor) {
        // Both steps run on the manager's executor and check mDisposed, so disposing between them
        // stops the load before any content is created.
        LegacyAsyncTask.asyncTask(
                () -> {
                    if (mDisposed) {
                        return null;
                    }
                    Log.verbose("Loading native ad config from disk.");
                    return loadNativeAdConfig(ad);
                },
                nativeAdConfig -> {
                    if (mDisposed) {
                        return null;
                    }
                    // 1: native ad, 2: MRAID ad
                    final int adType = ((nativeAdConfig == null) || !isNativeAdConfigValid(nativeAdConfig))
                                        ? 2
                                        : 1;
                    // For example, a config with featureLevel 1 and a layers key builds a
                    // NativeView on black; a missing file builds the MRAID web view on white.
                    switch (adType) {
                        case 2:
                            createMraidWebView(ad, eventProcessor, adManagerInternal);
                            setBackgroundColor(Color.WHITE);
                            break;
                        case 1:
                            createNativeView(nativeAdConfig, adManagerInternal.getExecutor(), ad);
                            setBackgroundColor(Color.BLACK);
                            break;
                        default:
                            Log.error("Ad type should be mraid or native.");
                            break;
                    }

                    if (mContentView != null) {
                        mContentView.setBackgroundColor(Color.TRANSPARENT);
                        // Sizes the new child to this view's current width and height at once; if
                        // this view has not been laid out yet, the child is 0 by 0 until the next
                        // layout pass.
                        mContentView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
                        mContentView.layout(0, 0, getWidth(), getHeight());
                    }
                    return null;
                },
                adManagerInternal.getExecutor()
        );
    }

    private void createMraidWebView(final Ad ad,
                                    final RichieMraidEventProcessor eventProcessor,
                                    final AdManagerInternal adManagerInternal) {
        mMraidWebViewWrapper = createMraidWebView(ad, eventProcessor);

        addView(mMraidWebViewWrapper.getWebView());

        mContentView = mMraidWebViewWrapper.getWebView();

        // The web view is attached before the MRAID files are copied; the page starts loading only
        // after the copy finishes.
        copyMraidAndStartLoading(ad, adManagerInternal, mMraidWebViewWrapper);
    }

    private MraidWebViewWrapper createMraidWebView(final Ad ad,
                                                   final RichieMraidEventProcessor eventProcessor) {
        // Fills the whole AdView; the listener forwards console, event and link callbacks to
        // mInternalListener when one is set, and ignores the other callbacks.
        final MraidWebViewWrapper wrapper = new MraidWebViewWrapper(getContext(), eventProcessor, ad);
        wrapper.getWebView().setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        wrapper.setListener(new MraidWebViewWrapper.Listener() {
            @Override
            public void onConsoleMessage(@Nullable final String message) {
                if (mInternalListener != null) {
                    mInternalListener.onConsoleMessage(message);
                }
            }

            @Override
            public void onEventReceived(@Nullable final String topic, @Nullable final String params) {
                Log.debug(topic + ", " + params);
                if (mInternalListener != null) {
                    mInternalListener.onEventReceived(topic, params);
                }
            }

            @Override
            public void onLinkClicked(@Nullable final String url) {
                if (mInternalListener != null) {
                    mInternalListener.onLinkClicked(url);
                }
            }

            @Override
            public boolean skipOverrideUrlLoading(final View view, final String url) {
                return false;
            }

            @Override
            public boolean contentInterceptedByClient(final String url) {
                return false;
            }

            @Override
            public void onPageCommitVisible(final WebView view, final String url) {
            }

            @Override
            public void onHideCustomView() {
            }

            @Override
            public void onSetSwipingEnabled(final boolean enabled) {
            }

            @Override
            public void onProgressChanged(final WebView view, final int progress) {
            }

            @Override
            public void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback callback) {
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onOpenSignIn() {
            }

            @Override
            public void onSetConsent(final String consent) {
            }

            // Runs on each page load; wasIndexPageLoad resets mAdViewLoaded, so an index reload
            // notifies the listener again and, if the view is visible, forwards didAppear again; a
            // later non-index load only keeps the flag true.
            @Override
            public void onWebViewLoaded(final boolean wasIndexPageLoad) {
                Log.debug("");

                if (mDisposed) {
                    return;
                }

                if (wasIndexPageLoad) {
                    mAdViewLoaded = false;
                }

                // Notify the wrapper of visibility once the page has loaded.
                if (mAdViewVisible && !mAdViewLoaded) {
                    wrapper.didAppear();
                }

                if (!mAdViewLoaded && mListener != null) {
                    mListener.onAdLoaded(mAd);
                }

                mAdViewLoaded = true;
            }

            @Override
            public void onWebViewLoadFailed(int errorCode, String description, String failingUrl) {
                Log.debug("");

                // Never reset; postImpression checks it and posts an error instead of an
                // impression.
                mAdViewLoadFailed = true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return null;
            }
        });
        // Only sets the URL; loading starts in copyMraidAndStartLoading.
        wrapper.setUrl(ad.getLocalIndexURL());

        return wrapper;
    }

    private void createNativeView(final JSONObject nativeAdConfig,
                                  final Executor executor,
                                  final Ad ad)
    {
        // Native link clicks go through the event processor as MRAID open-URL events rather than
        // through mInternalListener.
        final NativeView.Listener nativeViewListener = new NativeView.Listener() {
            @Override
            public void onLinkClicked(String url) {
                onNativeViewLinkClicked(url);
            }
        };

        mNativeView = new NativeView(getContext(), ad, nativeAdConfig, nativeViewListener, executor);
        mNativeView.setLayoutParams(
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        );
        addView(mNativeView);
        mContentView = mNativeView;

        // Native ads are considered loaded as soon as the NativeView is created
        if (!mAdViewLoaded && mListener != null) {
            mListener.onAdLoaded(mAd);
        }

        mAdViewLoaded = true;
    }

    private void onNativeViewLinkClicked(@NonNull final String link) {
        // After dispose both fields are null, so the click is dropped.
        if ((mEventProcessor != null) && (mAd != null)) {
            mEventProcessor.postMraidOpenUrl(link, mAd.getIdentifier(), getContext());
        }
    }

    /**
     * Returns seconds as a decimal string; for example, a gap of 2500 ms gives 2500 / 1000.0 =
     * "2.5", and before any didAppear it returns "0".
     */
    private String getImpressionDurationAsString() {
        if (mAdImpressionStart == null) {
            return "0";
        }
        final Date now = new Date();
        final double impressionDurationAsDouble = (now.getTime() - mAdImpressionStart.getTime()) / 1000.0;
        return String.valueOf(impressionDurationAsDouble);
    }

    private void copyMraidAndStartLoading(@NonNull final Ad ad,
                                          @NonNull final AdManagerInternal adManagerInternal,
                                          @NonNull final MraidWebViewWrapper webViewWrapper) {
        LegacyAsyncTask.voidAsyncTask(
                () -> {
                    // Copies the ad's MRAID files into its container directory before the wrapper
                    // loads the page.
                    adManagerInternal.copyMraid(ad.getIdentifier(), ad.getContainerDir());
                    return null;
                },
                () -> {
                    if (mDisposed) {
                        return null;
                    }
                    Log.debug("URL: " + ad.getLocalIndexURL());
                    webViewWrapper.load();
                    return null;
                },
                adManagerInternal.getExecutor()
        );
    }

    @Nullable
    private static JSONObject loadNativeAdConfig(@NonNull final Ad ad) {
        // A null result, like an invalid config, sends loadAdView to the MRAID path.
        return Helpers.loadJsonObject(new File(ad.getDir(), AD_CONFIG_FILE_NAME));
    }

    private static boolean isNativeAdConfigValid(@Nullable final JSONObject config) {
        if (config == null) {
            Log.error("Missing native ad config.");
            return false;
        }

        try {
            // getInt throws JSONException when the key is missing or is not numeric, which is
            // reported as a bad config.
            final int featureLevel = config.getInt("featureLevel");

            // Accepts any nonzero level up to AD_CONFIG_FEATURE_LEVEL, so with the current value 1
            // a level of 1 passes while 0 or 2 fail; a passing config must also contain layers.
            if (featureLevel != 0 && (featureLevel <= AD_CONFIG_FEATURE_LEVEL)) {
                if (!config.has("layers")) {
                    Log.error("Native ad layers config is missing.");
                    return false;
                }

                return true;
            }
            else {
                Log.error("Native ad feature level " + featureLevel + " not supported");

                return false;
            }
        }
        catch (JSONException e) {
            Log.error("Bad native ad config.");
            return false;
        }
    }

    /**
     * Records an ad_load_failed error carrying the current impression duration and the ad ID; it
     * does nothing on an unconfigured or disposed view.
     */
    private void postError() {
        if ((mAdManager == null) || (mAd == null)) {
            Log.error("AdView has not been configured.");
            return;
        }

        try {
            final JSONArray types = new JSONArray();
            types.put("ad_load_failed");

            final JSONObject eventJSON = new JSONObject();

            String impressionDuration = getImpressionDurationAsString();
            eventJSON.put("duration", impressionDuration);

            eventJSON.put("adID", mAd.getIdentifier());

            mAdManager.addErrorAnalyticsEvent(types, eventJSON);
        } catch (final JSONException e) {
            Log.error(e);
        }
    }

    /**
     * Checks run in order: didAppear must have run, the ad must have loaded, and a failed load
     * turns the impression into an error event.
     */
    private void postImpression(final String adIdentifier) {
        Log.debug("");

        if (mAdImpressionStart == null) {
            Log.warn("didAppear hasn't been called!");
            return;
        }

        if (!mAdViewLoaded) {
            Log.debug("Ad hasn't been loaded yet. Has configure() been called?");
            return;
        }

        if (mAdViewLoadFailed) {
            Log.debug("Loading the ad view has failed, not posting impression.");
            postError();
            return;
        }

        if (mEventProcessor == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        // The duration is inserted unquoted, as a JSON number, for example
        // {"notificationType":"impression","duration":2.5}.
        final String message = "{\"notificationType\":\"impression\","
                + "\"duration\":" + getImpressionDurationAsString() + "}";

        mEventProcessor.handleEventMessage(
                "richie.analyticsevent", message, null, adIdentifier, getContext());
    }

    /**
     * Destroying the owning Activity disposes the view if that has not already happened.
     */
    private ActivityLifecycleNotifier createActivityLifecycleNotifier(final Context context) {
        if ((context != null) && (context instanceof Activity)) {
            final Activity activity = (Activity) context;

            return new ActivityLifecycleNotifier(activity) {
                @Override
                public void onActivityDestroyed() {
                    if (!mDisposed) {
                        Log.error("Owning activity destroyed, but AdView has not been disposed. Disposing.");
                        dispose();
                    }
                }
            };
        }
        else {
            return null;
        }
    }

    private ApplicationLifecycle createApplicationLifecycle(final Context context) {
        if ((context != null) && (context instanceof Activity)) {
            final Activity activity = (Activity) context;
            final Application application = activity.getApplication();

            // Going to the background while visible runs didDisappear, which posts the impression;
            // coming back runs didAppear, which starts a new impression timer.
            return new ApplicationLifecycle(application, new ApplicationLifecycle.Callbacks() {
                @Override
                public void onAppToForeground() {
                    if (mAdViewVisibleButInBackground) {
                        didAppear();
                    }
                    mAdViewVisibleButInBackground = false;
                }

                @Override
                public void onAppToBackground() {
                    if (mAdViewVisible) {
                        didDisappear();
                        mAdViewVisibleButInBackground = true;
                    }
                }
            });
        }
        else {
            return null;
        }
    }
}
