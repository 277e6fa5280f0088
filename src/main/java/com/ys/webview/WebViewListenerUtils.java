/*
 * Holds a process-wide pair of hooks between the web screen and host code: the CallWebViewListener
 * the activity registers so native code can call page functions, and the WebViewMsgCallback the
 * host sets to receive forwarded messages and close events.
 */
package com.ys.webview;

public class WebViewListenerUtils {
    private static WebViewListenerUtils instance;

    private CallWebViewListener callWebViewListener;
    private WebViewMsgCallback msgCallback;

    private WebViewListenerUtils() {
    }

    public static WebViewListenerUtils getInstance() {
        // The instance is created on first use.
        if (instance == null) {
            instance = new WebViewListenerUtils();
        }
        return instance;
    }

    public CallWebViewListener getCallWebViewListener() {
        return callWebViewListener;
    }

    public WebViewMsgCallback getMsgCallback() {
        return msgCallback;
    }

    public void setCallWebViewListener(CallWebViewListener callWebViewListener) {
        this.callWebViewListener = callWebViewListener;
    }

    public void setMsgCallback(WebViewMsgCallback msgCallback) {
        this.msgCallback = msgCallback;
    }

    /**
     * The activity's implementation runs functionName(callbackTag, data) in the page through
     * callJs.
     */
    public interface CallWebViewListener {
        void callWebView(String functionName, String callbackTag, String data);
    }
}
