/*
 * Hosts a WebViewEx that loads one start URL passed in the launching Intent, with extras setting
 * the header title, an optional print menu and the back behaviour. show and showModifyPassword
 * build that Intent; onCreate reads the extras and builds the web view, and setUrl loads the
 * parameter-encoded start URL. While pages load, MyWebViewClient records the current URL and the
 * chrome client drives the progress bar; page titles reach the header through mHandler only when
 * no title was passed in. Back from the key or the header icon goes through quit, which shares the
 * mUrlGoBack field with the JavaScriptinterface exposed to pages.
 */
package com.gardazo.ksherpospay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.activity.base.ViewHeaderActivity;
import com.gardazo.ksherpospay.log.Logger;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.NetUtil;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.view.PrintMenu;
import com.gardazo.ksherpospay.webview.JavaScriptinterface;
import com.gardazo.ksherpospay.webview.WebViewEx;
import com.solviro.ksherboss.R;

public class WebActivity extends ViewHeaderActivity {
    private static final String TAG = "WebActivity";

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_BACK_TO_HOME = "back_to_home";
    private static final String EXTRA_SHOW_MENU = "show_menu";

    /**
     * Message what-code carrying a page title from the web callbacks to mHandler.
     */
    private static final int MSG_WEB_GET_TITLE = 0x1001;

    /**
     * Start URL after Util.paramsEncoder; also the target of back-to-home reloads and the value
     * recorded for about:blank pages.
     */
    private String mHomeUrl = "";
    /**
     * Title from the Intent; when it is non-empty it stays in the header and page titles are
     * ignored.
     */
    private String mTitle = "";
    private boolean mShowMenu = false;
    private boolean mBack2Home = false;

    private RelativeLayout mContent;
    private ProgressBar mProgressBar;

    private WebViewEx mWebView;
    private MyWebViewClient mWebViewClient;
    private JavaScriptinterface mJavaScriptinterface;
    /**
     * URL of the last page started, set in onPageStarted; null until the first page starts, which
     * quit treats like being on the home page.
     */
    private String mCurrentUrl;

    public static final int ACTION_PICK_IMAGE = 2000;

    /**
     * Attached to the header's right title only when EXTRA_SHOW_MENU is set; opens the PrintMenu
     * popup anchored at the tapped view.
     */
    private View.OnClickListener mOnPrintClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final PrintMenu menu = new PrintMenu(WebActivity.this);
            menu.setCallback(new PrintMenu.Callback() {

                @Override
                public void onSummary() {
                }

                @Override
                public void onReport() {
                }
            });
            menu.showPopupWindow(v);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        mContent = (RelativeLayout) findViewById(R.id.web_view_container);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // initWebView must come after mContent is found, because it adds the web view into that
        // container.
        initWebView();

        Intent intent = getIntent();
        // Each extra is read only when present, so missing ones keep the field defaults: empty URL
        // and title, no menu, no back-to-home.
        if (intent.hasExtra(EXTRA_URL)) {
            mHomeUrl = Util.paramsEncoder(intent.getStringExtra(EXTRA_URL));
        }

        if (intent.hasExtra(EXTRA_TITLE)) {
            mTitle = intent.getStringExtra(EXTRA_TITLE);
        }

        if (intent.hasExtra(EXTRA_SHOW_MENU)) {
            mShowMenu = intent.getBooleanExtra(EXTRA_SHOW_MENU, false);
        }

        if (intent.hasExtra(EXTRA_BACK_TO_HOME)) {
            mBack2Home = intent.getBooleanExtra(EXTRA_BACK_TO_HOME, false);
        }

        // The header's left icon calls the same quit as the back key, so both follow one set of
        // back rules.
        getViewHeader().getLeftIcon().setVisibility(View.VISIBLE);
        getViewHeader().getLeftIcon().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                quit();
            }
        });

        if (mShowMenu) {
            getViewHeader().getRightTitle().setText(getString(R.string.print));
            getViewHeader().getRightTitle().setVisibility(View.VISIBLE);
            getViewHeader().getRightTitle().setOnClickListener(mOnPrintClickListener);
        }

        // With no title passed, the URL is shown until a page title arrives through mHandler.
        setCenterTitle(TextUtils.isEmpty(mTitle) ? mHomeUrl : mTitle);
        setUrl(mHomeUrl);
    }

    /**
     * Applies the web settings and loads url on the UI thread; clearing history first means web
     * back navigation from the new page cannot return to pages seen before it.
     */
    private void setUrl(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.getSettings().setLoadsImagesAutomatically(true);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setSupportZoom(true);
                mWebView.getSettings().setBuiltInZoomControls(true);
                mWebView.getSettings().setDomStorageEnabled(true);
                mWebView.getSettings().setUseWideViewPort(true);
                mWebView.getSettings().setLoadWithOverviewMode(true);
                mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

                mWebView.clearHistory();
                Logger.d(TAG, "loadUrl:" + url);
                mWebView.loadUrl(url);
                mWebView.scrollTo(0, 0);
            }
        });
    }

    /**
     * Builds the web view in code and installs the clients and the script bridge before adding it
     * to the layout; page scripts reach the bridge under the name AndroidClient.
     */
    private void initWebView() {
        mWebView = new WebViewEx(this);

        mWebView.setWebChromeClient(new MyWebViewChromeClient());

        mWebViewClient = new MyWebViewClient(mWebView);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(new MyWebViewChromeClient());
        mJavaScriptinterface = new JavaScriptinterface(WebActivity.this, mWebView);
        mWebView.addJavascriptInterface(mJavaScriptinterface, "AndroidClient");
        mContent.addView(mWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.clear();
        }
        super.onDestroy();
    }

    /**
     * Plain launch with no print menu and normal back handling.
     */
    public static void show(Context context, String url, String title) {
        show(context, url, title, false, false);
    }

    public static void show(Context context, String url, String title, boolean hasMenu, boolean back2Home) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_SHOW_MENU, hasMenu);
        intent.putExtra(EXTRA_BACK_TO_HOME, back2Home);
        context.startActivity(intent);
    }

    /**
     * Builds the password-change page for the logged-in merchant and operator and starts it for a
     * result, so the caller's onActivityResult gets requestCode once this activity finishes.
     */
    public static void showModifyPassword(Activity context, int requestCode) {
        String url = String.format("/SolviroBoss/alter_passwd_of_cashier?mch_id=%s&operator_id=%s",
                LoginManager.getInstance().getMerchId(), LoginManager.getInstance().getOperatorId());

        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(EXTRA_URL, Constants.getWebFullUrl(url));
        intent.putExtra(EXTRA_TITLE, context.getString(R.string.change_password));
        intent.putExtra(EXTRA_SHOW_MENU, false);
        intent.putExtra(EXTRA_BACK_TO_HOME, false);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * The image picked for the page's pickImage call goes back to the page's script.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded for every request code; the bridge decides which ones it acts on.
        mJavaScriptinterface.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        quit();
    }

    /**
     * The checks run in a fixed order: back-to-home mode overrides everything, then a go-back URL
     * set by the page, then offline or empty history finish, and only then is the web history
     * walked.
     */
    private void quit() {
        if (mBack2Home) {
            // In back-to-home mode, back on any other page reloads the home URL, and only back on
            // the home page, or before any page has started, closes the activity.
            if (mCurrentUrl != null && !mCurrentUrl.equals(mHomeUrl)) {
                setUrl(mHomeUrl);
            } else {
                finish();
            }
            return;
        }

        // "exit" is the marker left below after a go-back URL was loaded, so the next back closes
        // the activity and resets the field.
        if ("exit".equals(mJavaScriptinterface.mUrlGoBack)) {
            mJavaScriptinterface.mUrlGoBack = "";
            finish();
            return;
        }

        // A go-back URL set through the script bridge is loaded once as a full URL and then
        // replaced by the exit marker; with mUrlGoBack "/list", the first back loads that page and
        // the second finishes.
        if (!TextUtils.isEmpty(mJavaScriptinterface.mUrlGoBack)) {
            setUrl(Constants.getFullUrl(mJavaScriptinterface.mUrlGoBack));
            mJavaScriptinterface.mUrlGoBack = "exit";
            return;
        }

        if (!NetUtil.isConnected(this)) {
            finish();
            return;
        }

        if (!mWebView.canGoBack()) {
            finish();
            return;
        }

        // Work from a copy of the history so the current position and URLs can be compared entry
        // by entry.
        WebBackForwardList l = mWebView.copyBackForwardList();
        int index = l.getCurrentIndex();
        String currUrl = l.getCurrentItem().getUrl();

        // 阻止返回到白色页面
        if (currUrl.equalsIgnoreCase("about:blank")) {
            finish();
            return;
        }

        // Searches backward for the nearest entry whose URL differs from the current one and is
        // not about:blank. With history [A, B, B] at index 2, index 1 is skipped as the same page
        // and index 0 matches, so goBackOrForward(0 - 2) jumps two steps to A; with [B, B] nothing
        // matches and the activity finishes.
        int gobackIdx;
        boolean needWebGoBack = false;
        for (gobackIdx = index - 1; gobackIdx >= 0; --gobackIdx) {
            if (!l.getItemAtIndex(gobackIdx).getUrl().equals(currUrl) && !l.getItemAtIndex(gobackIdx).getUrl().equalsIgnoreCase("about:blank")) {
                needWebGoBack = true;
                break;
            }
        }
        // The loop ends at -1 when no entry matches, so the index is clamped to the first entry.
        if (gobackIdx < 0) {
            gobackIdx = 0;
        }
        if (!needWebGoBack && gobackIdx == 0) {
            finish();
        } else {
            // Flags the client so the page start caused by this jump is recorded as a back step.
            mWebViewClient.SetGoToBack();
            mWebView.goBackOrForward(gobackIdx - index);
        }
    }

    /**
     * Shows the progress bar while a page is below 100 percent and hides it at 100; non-empty
     * titles are sent to mHandler as MSG_WEB_GET_TITLE messages.
     */
    private class MyWebViewChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (newProgress >= 100) {
                mProgressBar.setVisibility(View.GONE);
            } else {

                if (mProgressBar.getVisibility() == View.GONE) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                mProgressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Empty titles are dropped, so the header keeps its current text.
            if (!TextUtils.isEmpty(title)) {
                Message m = new Message();
                m.what = MSG_WEB_GET_TITLE;

                Bundle bundle = new Bundle();
                bundle.putString(EXTRA_TITLE, title);
                m.setData(bundle);
                mHandler.sendMessage(m);
            }
        }
    }

    /**
     * Tracks back steps through mbGoToBack and mGoToBackUrl, records mCurrentUrl for quit,
     * forwards page titles, and swaps in the network error page when a load fails.
     */
    public class MyWebViewClient extends WebViewEx.WebViewClientEx {
        @SuppressWarnings("unused")
        private String mGoToBackUrl = null;
        private boolean mbGoToBack = false;

        /**
         * Called by quit just before goBackOrForward; the flag is used up by the next
         * onPageStarted.
         */
        public void SetGoToBack() {
            mbGoToBack = true;
        }

        public MyWebViewClient(WebViewEx webView) {
            super(webView);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (mGoToBackUrl != null) {
                mGoToBackUrl = null;
            }
            // Sends the same title message as onReceivedTitle; mHandler applies whichever arrives,
            // and only while mTitle is empty.
            if (view != null && !TextUtils.isEmpty(view.getTitle())) {
                Message m = new Message();
                m.what = MSG_WEB_GET_TITLE;

                Bundle bundle = new Bundle();
                bundle.putString(EXTRA_TITLE, view.getTitle());
                m.setData(bundle);
                mHandler.sendMessage(m);
            }

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The first page start after SetGoToBack stores its URL in mGoToBackUrl; any later
            // start clears it.
            if (mbGoToBack) {
                mbGoToBack = false;
                mGoToBackUrl = url;
            } else if (mGoToBackUrl != null) {
                mGoToBackUrl = null;
            }

            super.onPageStarted(view, url, favicon);

            // 防止返回白色页面
            if (url.equalsIgnoreCase("about:blank")) {
                // Recording about:blank as the home URL makes back-to-home mode treat that page as
                // home and finish on back.
                mCurrentUrl = mHomeUrl;
            } else {
                mCurrentUrl = url;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (mGoToBackUrl != null) {
                mGoToBackUrl = null;
            }

            // A failed load with a known URL is replaced by Constants.getNetworkErrorHtml, whose
            // own page start then becomes mCurrentUrl.
            if (!TextUtils.isEmpty(failingUrl)) {
                view.loadUrl(Constants.getNetworkErrorHtml());
            }
        }
    }

    /**
     * Created on the activity's thread, so header updates run there; the null checks skip messages
     * arriving after the web view or header is gone.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_WEB_GET_TITLE:
                    if (mWebView != null && getViewHeader() != null) {
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            String title = bundle.getString(EXTRA_TITLE);
                            // 如果已经设置了title 则不管
                            if (!TextUtils.isEmpty(title) && TextUtils.isEmpty(WebActivity.this.mTitle)) {
                                setCenterTitle(title);
                            }
                        }
                    }
                    break;
            }
        }
    };

}
