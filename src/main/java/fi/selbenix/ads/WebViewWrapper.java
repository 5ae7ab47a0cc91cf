/*
 * Wraps an Android WebView configured for scripted content and forwards its callbacks to the
 * single WebViewClient interface declared here. The constructor picks a nested-scrolling or plain
 * WebView, each with a GestureDetector that routes double taps to an optional DoubleTapListener,
 * then enables JavaScript and file access and applies dark-mode settings. configureWebViewClients
 * installs adapters that delegate page, error, request, progress, fullscreen and console events,
 * replacing the empty chrome client set at construction. Console messages are prefixed with a
 * short source file name and line number.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.internal.WebViewFeatureInternal;

import fi.selbenix.common.utils.DarkModeKt;

public class WebViewWrapper {

    /**
     * One callback surface combining events from both the platform WebViewClient and
     * WebChromeClient; configureWebViewClients wires it up.
     */
    public interface WebViewClient {
        boolean shouldOverrideUrlLoading(View view, String url);

        void onPageCommitVisible(WebView view, String url);

        void onPageFinished(View view, String url);

        void onReceivedError(View view, int errorCode, String description, String failingUrl);

        void onProgressChanged(View view, int newProgress);

        void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

        void onHideCustomView();

        void onConsoleMessage(View view, String message);

        WebResourceResponse shouldInterceptRequest(WebView view, String url);
    }

    public interface JavascriptInterface {
        void messageReceived(String type, String key, String value);
    }

    /**
     * Read by the touch handlers and by DoubleTapGestureListener; while null, touch events skip
     * the gesture detector.
     */
    private DoubleTapListener mDoubleTapListener;

    private final WebView mWebView;
    /**
     * Prefix stripped from console source ids by postConsoleMessage; may be null.
     */
    private final String mBasePath;

    public WebViewWrapper(Context context, String basePath) {
        this(context, basePath, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewWrapper(Context context, String basePath, boolean nestedScrollEnabled) {
        mBasePath = basePath;

        if (nestedScrollEnabled) {
            // Both subclasses feed touches to their detector only when a double-tap listener is
            // set, and always pass the event on to normal WebView handling, so taps still reach
            // page content.
            mWebView = new NestedScrollWebView(context) {
                private GestureDetector mGestureDetector;
                {
                    GestureDetector.OnGestureListener gestureListener = new DoubleTapGestureListener();
                    mGestureDetector = new GestureDetector(context, gestureListener);
                }

                @Override @SuppressLint("ClickableViewAccessibility") public boolean onTouchEvent(MotionEvent event) {
                    if (mDoubleTapListener != null) {
                        mGestureDetector.onTouchEvent(event);
                    }

                    return super.onTouchEvent(event);
                }
            };
        } else {
            mWebView = new WebView(context) {
                private GestureDetector mGestureDetector;
                {
                    GestureDetector.OnGestureListener gestureListener = new DoubleTapGestureListener();
                    mGestureDetector = new GestureDetector(context, gestureListener);
                }

                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouchEvent(MotionEvent event) {
                    if (mDoubleTapListener != null) {
                        mGestureDetector.onTouchEvent(event);
                    }

                    return super.onTouchEvent(event);
                }
            };
        }

        // JavaScript has to be on for the bridge installed by configureJavascriptInterface to be
        // reachable from page scripts.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        configureDarkModeSupport(context);
        configureWebChromeClient();
    }

    /**
     * Returns early outside dark mode, leaving WebView defaults. Each setting is applied only when
     * the running WebView reports the feature, since the androidx setters reject unsupported
     * features.
     */
    private void configureDarkModeSupport(Context context) {
        // In dark mode, only darken pages through their own dark theme
        if (!DarkModeKt.isDarkModeEnabled(context)) return;

        if (WebViewFeatureInternal.isSupported("FORCE_DARK"))
            WebSettingsCompat.setForceDark(mWebView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);

        if (WebViewFeatureInternal.isSupported("FORCE_DARK_STRATEGY"))
            WebSettingsCompat.setForceDarkStrategy(mWebView.getSettings(), WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
    }

    /**
     * A plain WebChromeClient stays installed until configureWebViewClients replaces it with a
     * forwarding one.
     */
    private void configureWebChromeClient() {
        mWebView.setWebChromeClient(new WebChromeClient(){});
    }

    public void refresh() { mWebView.reload(); }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        mWebView.evaluateJavascript(script, callback);
    }

    /**
     * Stops loading and drops the double-tap listener, so later touches bypass the gesture
     * detector.
     */
    public void dispose() {
        mWebView.stopLoading();
        mDoubleTapListener = null;
    }

    /**
     * Runs the script through a javascript: URL instead of evaluateJavascript, so no result is
     * returned.
     */
    public void evaluateJavascript(String script) {
        mWebView.loadUrl("javascript:" + script);
    }

    @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"}) public void addJavascriptInterface(Object object, String name) {
        mWebView.addJavascriptInterface(object, name);
    }

    /**
     * Exposes a bridge object to page scripts under a fixed global name; each call passes its
     * three strings positionally to the supplied interface.
     */
    @SuppressLint({"AddJavascriptInterface"}) public void configureJavascriptInterface(final JavascriptInterface javascriptInterface) {
        addJavascriptInterface(new WebViewJavascriptInterface(){
            @Override
            public void messageReceived(String source, String eventName, String params) {
                javascriptInterface.messageReceived(source, eventName, params);
            }
        }, "RichieAndroidJSI");
    }

    public WebView getView() {
        return mWebView;
    }

    /**
     * Derives a short file label from sourceId: it splits on mBasePath plus "/", or on "/" when
     * there is no base path, and takes the last piece. For example, "a/b/c.js" with no base path
     * gives "[c.js:12] msg". split reads the base path as a regular expression; if the split
     * leaves no pieces, the catch keeps the full sourceId, and an empty or null sourceId gives
     * "UNKNOWN".
     */
    private void postConsoleMessage(View view, String message, int lineNumber, String sourceId, WebViewClient webViewClient) {
        String filenameWithExtension = "UNKNOWN";

        if (!TextUtils.isEmpty(sourceId)) {
            filenameWithExtension = sourceId;
            try {
                String[] filePathSplit;
                if (mBasePath != null) {
                    filePathSplit = sourceId.split(mBasePath + "/");
                } else {
                    filePathSplit = sourceId.split("/");
                }
                filenameWithExtension = filePathSplit[filePathSplit.length - 1];
            } catch (Exception e) {
                //No-op
             }
        }
        webViewClient.onConsoleMessage(view, "[" + filenameWithExtension + ":" + lineNumber + "] " + message);
    }

    public void configureWebViewClients(final WebViewClient webViewClient) {
        mWebView.setWebViewClient(new android.webkit.WebViewClient() {
            @SuppressWarnings("NullableProblems")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webViewClient.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return webViewClient.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                webViewClient.onPageCommitVisible(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                webViewClient.onPageFinished(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Null URLs get null, letting the WebView load them normally, so the client's
                // handler only sees non-null URLs.
                if (url == null) {
                    return null;
                }
                return webViewClient.shouldInterceptRequest(view, url);
            }
        });

        // Replaces the placeholder chrome client set in the constructor.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                webViewClient.onProgressChanged(view, newProgress);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                webViewClient.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                webViewClient.onHideCustomView();
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                postConsoleMessage(mWebView, consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId(), webViewClient);
                // Returning true marks the message handled, so the WebView does not log it itself.
                return true;
            }
        });
    }

    public void setDoubleTapListener(DoubleTapListener listener) {
        mDoubleTapListener = listener;
    }

    /**
     * An inner class so it reads the wrapper's current mDoubleTapListener; the private constructor
     * limits creation to the wrapper.
     */
    public class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {

        private DoubleTapGestureListener() {}

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Returning false when no listener is set leaves the double tap unconsumed.
            if (mDoubleTapListener != null) {
                mDoubleTapListener.onDoubleTap(event);
                return true;
            }
            return false;
        }

    }
}
