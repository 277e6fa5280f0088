/*
 * Three string fields with getters and no setters or constructor, so reflection-based parsing such
 * as Gson's fills them.
 */
package com.ys.webview;

/**
 * 网页通过 Android.postMessage 发来的消息，由 gson 解析
 */
public class WebViewAction {
    private String action;
    private String callbackTag;
    private String data;

    public String getAction() {
        return action;
    }

    public String getCallbackTag() {
        return callbackTag;
    }

    public String getData() {
        return data;
    }
}
