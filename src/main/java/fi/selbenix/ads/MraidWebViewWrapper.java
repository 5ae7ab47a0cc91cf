/*
 * Hosts an MRAID ad page in a WebView and bridges it to native code. The constructor registers
 * this object with the event processor as its callback handler, URL interceptor and app-event
 * sink, then installs a JavaScript message bridge and a client whose page, error, console and
 * navigation events are forwarded to an optional Listener. When a page finishes loading it
 * announces the device capabilities to the page's richie.sdk object. didAppear and didDisappear
 * turn visibility into adBecameVisible and adWasDismissed calls, holding back an appearance that
 * arrives before load. Modal-browser, mail, phone, SMS and web URLs are handled natively instead
 * of in the WebView.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;

public class MraidWebViewWrapper
        implements RichieMraidEventProcessor.CallbackHandler,
        RichieMraidEventProcessor.UrlInterceptor,
        RichieMraidEventProcessor.AppEvents {
    /**
     * Receiver for everything the wrapper reports; each call is skipped while no listener is set,
     * and dispose clears it.
     */
    public interface Listener {
        void onClose();
        void onEventReceived(String category, String action);
        void onPageCommitVisible(WebView webView, String errorUrl);
        void onWebViewLoaded(boolean isUpdated);
        void onWebViewLoadFailed(int errorCode, String description, String failingUrl);
        void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback);
        void onHideCustomView();
        void onLinkClicked(String url);
        void onOpenSignIn();
        void onSetSwipingEnabled(boolean enabled);
        void onProgressChanged(WebView webView, int progress);
        void onSetConsent(String value);
        void onConsoleMessage(String message);
        WebResourceResponse shouldInterceptRequest(WebView webView, String url);

        /**
         * skipOverrideUrlLoading returning true lets the WebView load the URL itself, bypassing
         * native URL handling; contentInterceptedByClient returning true marks the URL as consumed
         * by the client.
         */
        boolean skipOverrideUrlLoading(View view, String url);
        boolean contentInterceptedByClient(String url);
    }

    public MraidWebViewWrapper(Context context, RichieMraidEventProcessor eventProcessor, Ad ad) {
        mContext = context;
        mEventProcessor = eventProcessor;
        mEventProcessor.setCallbackHandler(this);
        mEventProcessor.setUrlInterceptor(this);
        mEventProcessor.setAppEvents(this);

        // A null ad gives a null directory; otherwise the directory holding the ad's local index
        // file is passed to the wrapper factory.
        String ad_dir = null;
        if (ad != null) {
            ad_dir = ad.getLocalIndex().getParent();
        }
        mWebViewWrapper = WebViewWrapperFactory.INSTANCE.webViewWrapper(context, ad_dir);

        mAd = ad;
        configureWebView();
    }

    public MraidWebViewWrapper(Context context,
                               KeyValueStore keyValueStore,
                               IUrlDownloadQueue downloadQueue) {
        // Builds a processor with a null first argument and no ad, for pages not tied to a
        // downloaded ad; getAdIdentifier then reports an empty string.
        this(context, new RichieMraidEventProcessor(null, keyValueStore, new MraidNativeRequest(downloadQueue)), null);
    }

    private void configureWebView() {
        configureJavascriptInterface();
        configureWebViewClient();
    }

    private void configureWebViewClient() {
        WebViewWrapper.WebViewClient webViewClient = new WebViewWrapper.WebViewClient() {
            @Override
            public void onProgressChanged(View webView, int newProgress) {
                if (mListener != null) {
                    mListener.onProgressChanged((WebView) webView, newProgress);
                }
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                if (mListener != null) {
                    mListener.onShowCustomView(view, callback);
                }
            }

            @Override
            public void onHideCustomView() {
                if (mListener != null) {
                    mListener.onHideCustomView();
                }
            }

            @Override
            public void onReceivedError(View webView, int errorCode, String description, String failingUrl) {
                Log.error("Error code: " + errorCode + ", description: '" + description + "', failingUrl: " + failingUrl);
                if (mListener != null) {
                    mListener.onWebViewLoadFailed(errorCode, description, failingUrl);
                }
            }

            @Override
            public void onPageCommitVisible(WebView webView, String url) {
                if (mListener != null) {
                    mListener.onPageCommitVisible(webView, url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(View webView, String url) {
                // Returning false hands the URL back to the WebView to load normally, so the
                // listener can override every native rule below, including the modal-browser
                // scheme.
                if (mListener != null && mListener.skipOverrideUrlLoading(webView, url)) {
                    return false;
                }
                return MraidWebViewWrapper.this.shouldOverrideUrlLoading(webView, url);
            }

            @Override
            public void onPageFinished(View webView, String url) {
                MraidWebViewWrapper.this.onPageFinished(url);
            }

            @Override
            public void onConsoleMessage(View webView, String message) {
                Log.debug(message);
                if (mListener != null) {
                    mListener.onConsoleMessage(message);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                // With no listener, null lets the WebView fetch the resource itself.
                if (mListener != null) {
                    return mListener.shouldInterceptRequest(webView, url);
                }
                return null;
            }
        };

        mWebViewWrapper.configureWebViewClients(webViewClient);
    }

    private String getAdIdentifier() {
        if (mAd != null) {
            return mAd.getIdentifier();
        } else {
            // Without an ad, events are passed to the processor with an empty identifier.
            return "";
        }
    }

    /**
     * Builds a comma-separated list of quoted JavaScript string literals, computed once and
     * cached. A device with telephony, a calendar insert handler and hardware acceleration yields
     * 'storePicture','sms','tel','calendar','inlineVideo'; one with none of them yields just
     * 'storePicture'.
     */
    private String getMraidDeviceCapabilities() {
        if (mMraidDeviceCapabilities != null) {
            return mMraidDeviceCapabilities;
        }

        // Store picture is supported by default
        String capabilities = "'storePicture'";

        // Check phone related capabilities
        if (mContext.getPackageManager() != null
                && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            // SMS and tel are supported if device has the telephony feature
            capabilities += ",'sms','tel'";
        }

        // Check calendar feature based on the available application
        Intent intent = new Intent(Intent.ACTION_INSERT);
        // Calendar support is judged by whether some app can handle an insert into the calendar
        // events provider.
        intent.setData(CalendarContract.Events.CONTENT_URI);
        if (Helpers.isIntentAvailable(mContext, intent)) {
            capabilities += ",'calendar'";
        }

        // Inline video is offered only when the WebView's view is hardware accelerated.
        if (mWebViewWrapper.getView().isHardwareAccelerated()) {
            capabilities += "," + "'inlineVideo'";
        }

        mMraidDeviceCapabilities = capabilities;
        return mMraidDeviceCapabilities;
    }

    /**
     * Every bridge message goes to the event processor with the current ad's identifier first,
     * then to the listener by category and action only.
     */
    private void onJavascriptMessage(String category, String action, String message) {
        mEventProcessor.handleEventMessage(category, action, message, getAdIdentifier(), mContext);
        if (mListener != null) {
            mListener.onEventReceived(category, action);
        }
    }

    /**
     * A file: URL marks a fresh load of the ad content: it clears mWebViewLoaded so adWasLoaded is
     * injected again and the listener is told isUpdated. Any other URL triggers the injection only
     * for the first finished page since the last file: load.
     */
    private void onPageFinished(String url) {
        Log.debug(url);

        boolean isUpdated = false;

        if (url.startsWith("file:")) {
            mWebViewLoaded = false;
            isUpdated = true;
        }

        if (!mWebViewLoaded) {
            String capabilities = getMraidDeviceCapabilities();
            Log.debug("Capabilities: " + capabilities);

            // Set before didAppear is called so that the pending appearance is not deferred again.
            mWebViewLoaded = true;

            // With capabilities 'storePicture','sms','tel' this evaluates
            // richie.sdk.adWasLoaded({supports:['storePicture','sms','tel']}), a JavaScript array
            // literal.
            String script = "richie.sdk.adWasLoaded({supports:[" + capabilities + "]})";
            mWebViewWrapper.evaluateJavascript(script);

            // Deliver a visibility event that arrived before the page was loaded
            if (mPendingDidAppearEvent) {
                didAppear();
            }
        }
        if (mListener != null) {
            mListener.onWebViewLoaded(isUpdated);
        }
    }

    private static String parseRichieModalBrowserScheme(String url) {
        String scheme = null;
        String schemeWithHostOrPath = null;
        if (url.startsWith(RICHIE_MODAL_BROWSER_HTTPS_SCHEME)) {
            scheme = "https";
            schemeWithHostOrPath = RICHIE_MODAL_BROWSER_HTTPS_SCHEME;
        } else if (url.startsWith(RICHIE_MODAL_BROWSER_HTTP_SCHEME)) {
            scheme = "http";
            schemeWithHostOrPath = RICHIE_MODAL_BROWSER_HTTP_SCHEME;
        } else if (url.startsWith(RICHIE_MODAL_BROWSER_SCHEME)) {
            scheme = "http";
            schemeWithHostOrPath = RICHIE_MODAL_BROWSER_SCHEME;
        }

        if (schemeWithHostOrPath != null) {
            String hostOrPath = url.replace(schemeWithHostOrPath, "");
            return scheme + "://" + hostOrPath;
        }

        return null;
    }

    /**
     * Returns true when the URL was handled natively and the WebView must not load it. Rules are
     * tried in order: modal-browser links, mailto, tel and voicemail, sms, the listener's
     * interception hook, then plain http and https links, which go to the system through
     * MraidSystemEvents. Any other scheme returns false and loads in the WebView.
     */
    private boolean shouldOverrideUrlLoading(View view, String url) {
        String linkUrl = parseRichieModalBrowserScheme(url);
        if (linkUrl != null) {
            // Modal browser request, show the URL in our own modal browser view.
            if (mListener != null) {
                mListener.onLinkClicked(linkUrl);
            }
            // The open is also reported to the event processor with the ad identifier, whether or
            // not a listener exists.
            mEventProcessor.postMraidOpenUrl(linkUrl, getAdIdentifier(), mContext);
            return true;
        }

        if (url.startsWith("mailto:")) {
            // Handle mailto: URLs.
            MraidSystemEvents.openUrl(url, null, view.getContext());
            return true;
        }
        if (url.startsWith("tel:") || url.startsWith("voicemail:")) {
            // Handle tel: and voicemail: URLs.
            MraidSystemEvents.openPhoneDialer(url, view.getContext());
            return true;
        }
        if (url.startsWith("sms:")) {
            // Handle sms: URLs.
            MraidSystemEvents.openUrl(url, null, view.getContext());
            return true;
        }

        // Checked after the mail, phone and SMS rules, so the listener can claim web links but not
        // those schemes.
        if (mListener != null && mListener.contentInterceptedByClient(url)) {
            return true;
        }

        if (url.startsWith("http:") || url.startsWith("https:")) {
            if (mListener != null) {
                mListener.onLinkClicked(url);
            }

            MraidSystemEvents.openUrl(url, null, view.getContext());
            return true;
        }

        return false;
    }

    /**
     * setUrl has to be called first; with no URL this only logs.
     */
    public void load() {
        if (mUrl == null) {
            Log.warn("url is null");
            return;
        }
        mWebViewWrapper.loadUrl(mUrl);
    }

    /**
     * Clearing the listener first means callbacks arriving during or after disposal reach no one.
     */
    public void dispose() {
        mListener = null;
        mWebViewWrapper.dispose();
    }

    /**
     * Does nothing while already visible. Before the page has loaded the appearance is remembered
     * and replayed by onPageFinished; otherwise adBecameVisible is evaluated and the pending flag
     * cleared.
     */
    public void didAppear() {
        if (mVisible) {
            return;
        }

        if (!mWebViewLoaded) {
            Log.debug("Web view hasn't been loaded yet.");
            mPendingDidAppearEvent = true;
            return;
        }
        evaluateAdBecameVisible();
        mPendingDidAppearEvent = false;
        mVisible = true;
    }

    public void didDisappear() {
        // Cleared first so that disappearing before load cancels a remembered appearance, even
        // when the ad never became visible.
        mPendingDidAppearEvent = false;
        if (!mVisible) {
            return;
        }
        if (!mWebViewLoaded) {
            Log.debug("Web view hasn't been loaded yet.");
            return;
        }
        evaluateAdWasDismissed();
        mVisible = false;
    }

    public WebView getWebView() {
        return mWebViewWrapper.getView();
    }

    public WebViewWrapper getWebViewWrapper() {
        return mWebViewWrapper;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setDoubleTapListener(DoubleTapListener doubleTapListener) {
        mWebViewWrapper.setDoubleTapListener(doubleTapListener);
    }

    public void evaluateJavascript(String format) {
        mWebViewWrapper.evaluateJavascript(format);
    }

    public void evaluateJavascript(String format, ValueCallback<String> callback) {
        mWebViewWrapper.evaluateJavascript(format, callback);
    }

    public void refresh() {
        mWebViewWrapper.refresh();
    }

    private void configureJavascriptInterface() {
        mWebViewWrapper.configureJavascriptInterface(this::onJavascriptMessage);
    }

    private void evaluateAdBecameVisible() {
        mWebViewWrapper.evaluateJavascript("richie.sdk.adBecameVisible()");
    }

    private void evaluateAdWasDismissed() {
        mWebViewWrapper.evaluateJavascript("richie.sdk.adWasDismissed()");
    }

    @Override
    public void onCallback(String javascript) {
        // Runs JavaScript that the event processor sends back into the page.
        mWebViewWrapper.evaluateJavascript(javascript);
    }

    @Override
    public boolean shouldSkipOpeningUrl(String url) {
        // The processor asks this before opening a URL; with no listener nothing is skipped.
        return mListener != null && mListener.contentInterceptedByClient(url);
    }

    @Override
    public void onClose() {
        if (mListener != null) {
            mListener.onClose();
        }
    }

    @Override
    public void openSignIn() {
        if (mListener != null) {
            mListener.onOpenSignIn();
        }
    }

    @Override
    public void setSwipingEnabled(boolean enabled) {
        if (mListener != null) {
            mListener.onSetSwipingEnabled(enabled);
        }
    }

    @Override
    public void onSetConsent(String value) {
        if (mListener != null) {
            mListener.onSetConsent(value);
        }
    }

    /**
     * mVisible is whether adBecameVisible has been sent without a matching adWasDismissed,
     * mWebViewLoaded whether adWasLoaded has been injected for the current content, and
     * mPendingDidAppearEvent an appearance waiting for load.
     */
    private boolean mVisible;
    private boolean mWebViewLoaded;
    private boolean mPendingDidAppearEvent = false;
    private String mUrl;

    private final Ad mAd;
    private Listener mListener;
    private final Context mContext;
    private final WebViewWrapper mWebViewWrapper;
    /**
     * Cached result of getMraidDeviceCapabilities; null until first computed.
     */
    private String mMraidDeviceCapabilities;
    private final RichieMraidEventProcessor mEventProcessor;

    private static final String RICHIE_MODAL_BROWSER_HTTPS_SCHEME = "richie-modal-browser-https://";
    private static final String RICHIE_MODAL_BROWSER_HTTP_SCHEME = "richie-modal-browser-http://";
    private static final String RICHIE_MODAL_BROWSER_SCHEME = "richie-modal-browser://";
}
