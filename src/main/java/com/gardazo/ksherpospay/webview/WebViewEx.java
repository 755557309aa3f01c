package com.gardazo.ksherpospay.webview;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView created in code by the web screens, with clear() to release it when the screen is
 * destroyed.
 */
public class WebViewEx extends WebView {

    public WebViewEx(Context context) {
        super(context);
    }

    /**
     * Stops loading and destroys the view. It is taken out of its parent first, because a WebView
     * must leave the view tree before destroy(). The view is unusable afterwards.
     */
    public void clear() {
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
        stopLoading();
        clearHistory();
        removeAllViews();
        destroy();
    }

    /**
     * Base of the screens' clients. It is static so that inner classes of any activity or fragment
     * can extend it; every callback keeps the WebViewClient behaviour unless overridden.
     */
    public static class WebViewClientEx extends WebViewClient {

        protected WebViewEx mWebView;

        public WebViewClientEx(WebViewEx webView) {
            mWebView = webView;
        }
    }
}
