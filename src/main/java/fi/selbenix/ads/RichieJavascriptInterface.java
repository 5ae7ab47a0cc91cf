/*
 * Moves incoming messages onto the main thread: each postMessageOnUiThread overload posts a task
 * to a main-looper Handler, and that task later calls the matching messageReceived overload with
 * the same arguments, in posting order. The messageReceived bodies are empty, so handling happens
 * only in a subclass that overrides them.
 */
package fi.selbenix.ads;

import android.os.Handler;
import android.os.Looper;

class RichieJavascriptInterface {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void postMessageOnUiThread(String base) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                messageReceived(base);
            }
        });
    }

    public void postMessageOnUiThread(String base, String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                messageReceived(base, message);
            }
        });
    }

    public void postMessageOnUiThread(String base, String message, String callbackID) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                messageReceived(base, message, callbackID);
            }
        });
    }

    public void messageReceived(String base) {};

    public void messageReceived(String base, String message) {};

    public void messageReceived(String base, String message, String callbackID) {};
}
