package fi.selbenix.ads;

import android.webkit.JavascriptInterface;

/**
 * The object that ad JavaScript reaches as RichieAndroidJSI. Its calls arrive on a WebView thread
 * and are handed on to messageReceived on the main thread.
 */
abstract class WebViewJavascriptInterface extends RichieJavascriptInterface {
    @JavascriptInterface
    @Override
    public void postMessageOnUiThread(String base) {
        super.postMessageOnUiThread(base);
    }

    @JavascriptInterface
    @Override
    public void postMessageOnUiThread(String base, String message) {
        super.postMessageOnUiThread(base, message);
    }

    @JavascriptInterface
    @Override
    public void postMessageOnUiThread(String base, String message, String callbackID) {
        super.postMessageOnUiThread(base, message, callbackID);
    }

    @Override
    public abstract void messageReceived(String source, String eventName, String params);
}
