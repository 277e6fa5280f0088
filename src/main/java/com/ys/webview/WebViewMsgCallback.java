/*
 * Host-side receiver for page messages the activity does not handle and for its close notice.
 */
package com.ys.webview;

/**
 * 用于接收 WebView 发来的消息及关闭通知
 */
public interface WebViewMsgCallback {
    void receiveWebViewMsg(String jsonStr);
    void webViewClose();
}
