/*
 * Shows one web page under the app's header, started through show with a URL, a title and two
 * flags passed as intent extras. onCreate reads those extras, builds a WebViewEx with a page
 * client, a chrome client and a JavaScript bridge, and loads the home URL through setUrl. Page
 * titles from the chrome client and the page client go through mHandler to the header's center
 * title; titles from the bridge are set there directly. mCurrentUrl, updated in onPageStarted, and
 * the bridge's mUrlGoBack drive quit. Back presses and the header's left icon both call quit,
 * which reloads a page, steps back through history or finishes.
 */
package com.gardazo.ksherpospay.coupon.activity;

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

    /**
     * Holds the url extra after Util.paramsEncoder, or stays empty when no url extra is given;
     * quit compares mCurrentUrl with this encoded value.
     */
    private String mHomeUrl = "";

    /**
     * One message code serves both title sources, so every title post reaches the same branch in
     * mHandler.
     */
    private static final int MSG_WEB_GET_TITLE = 4097;
    private JavaScriptinterface mJavaScriptinterface;

    private boolean mShowMenu = false;
    /**
     * Last URL reported by onPageStarted, with about:blank stored as mHomeUrl; only quit reads it,
     * and only in back-to-home mode.
     */
    private String mCurrentUrl;

    private WebViewEx mWebView;
    private ProgressBar mProgressBar;
    private RelativeLayout mContent;

    private MyWebViewClient mWebViewClient;
    private static final String EXTRA_BACK_TO_HOME = "back_to_home";
    /**
     * From the back_to_home extra; when true, quit returns to the home page instead of using
     * mUrlGoBack or history.
     */
    private boolean mBack2Home = false;

    /**
     * Title from the intent; when non-empty it replaces ordinary page titles in the header, but
     * not the Coupon or Voucher mappings.
     */
    private String mTitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);

        mContent = (RelativeLayout) findViewById(R.id.web_view_container);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        initWebView();

        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_URL)) {
            // The stored value is the encoded form, and onPageStarted URLs are compared against it
            // in quit.
            mHomeUrl = intent.getStringExtra(EXTRA_URL);
            mHomeUrl = Util.paramsEncoder(mHomeUrl);
        }
        if(intent.hasExtra(EXTRA_TITLE)){
            mTitle = intent.getStringExtra(EXTRA_TITLE);
        }

        if (intent.hasExtra(EXTRA_SHOW_MENU)) {
            mShowMenu = intent.getBooleanExtra(EXTRA_SHOW_MENU, false);
        }

        if (intent.hasExtra(EXTRA_BACK_TO_HOME)) {
            mBack2Home = intent.getBooleanExtra(EXTRA_BACK_TO_HOME, false);
        }

        // The left header icon behaves like the back key, since both go through quit.
        getViewHeader().getLeftIcon().setVisibility(View.VISIBLE);
        getViewHeader().getLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quit();
            }
        });


        // The print entry appears in the header only when the show_menu extra is true.
        if (mShowMenu) {
            getViewHeader().getRightTitle().setText(getString(R.string.print));
            getViewHeader().getRightTitle().setVisibility(View.VISIBLE);
            getViewHeader().getRightTitle().setOnClickListener(mOnPrintClickListener);
        }

        // Until onPageStarted reports a page, the home page being loaded is the current one.
        mCurrentUrl = mHomeUrl;
        setUrl(mHomeUrl);
    }

    /**
     * The work is posted with runOnUiThread because a WebView must be used from the UI thread; if
     * the caller is already on it, the runnable runs at once. Settings are applied again on every
     * load, including JavaScript, which the AndroidClient bridge needs.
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

                mWebView.getSettings().setUseWideViewPort(true);//support web page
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
     * Must run after mContent is looked up, because the new view is added to it. quit and
     * onActivityResult use mJavaScriptinterface, so they rely on this method having run.
     */
    private void initWebView() {
        mWebView = new WebViewEx(this);
        mWebViewClient = new MyWebViewClient(mWebView);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(new MyWebViewChromeClient());

        mJavaScriptinterface = new JavaScriptinterface(this,mWebView);
        // Page scripts reach the bridge under the name AndroidClient.
        mWebView.addJavascriptInterface(mJavaScriptinterface, "AndroidClient");

        mContent.addView(mWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Titles sent through the bridge go straight to the header. They skip mHandler, so the
        // Coupon and Voucher mapping and the intent title do not apply to them.
        mJavaScriptinterface.setCallBack(new JavaScriptinterface.CallBack() {
            @Override
            public void call(String title) {
                getViewHeader().getCenterTitle().setVisibility(View.VISIBLE);
                getViewHeader().getCenterTitle().setText(title);
            }
        });
    }



    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.clear();
        }
        super.onDestroy();
    }

    /**
     * Launches with the print menu and back-to-home mode both off.
     */
    public static void show(Context context, String url, String title) {
        show(context, url, title, false, false);
    }

    /**
     * All four extras are always written here, so for launches made through this method every
     * hasExtra check in onCreate passes.
     */
    public static void show(Context context, String url, String title, boolean showMenu, boolean isBack2Home) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_SHOW_MENU, showMenu);
        intent.putExtra(EXTRA_BACK_TO_HOME, isBack2Home);
        context.startActivity(intent);

    }

    private static final String EXTRA_SHOW_MENU = "show_menu";


    /**
     * The bar is hidden at 100 or above. Any lower value shows it again if hidden and sets the
     * value, so a new load after a finished one brings the bar back.
     */
    private class MyWebViewChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            if (newProgress >= 100) {
                mProgressBar.setVisibility(View.GONE);
            }else {
                if(mProgressBar.getVisibility()==View.GONE) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                mProgressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (!TextUtils.isEmpty(title)) {
                Message message = new Message();
                message.what = MSG_WEB_GET_TITLE;
                Bundle bundle = new Bundle();
                bundle.putString("title", title);
                message.setData(bundle);
                mHandler.sendMessage(message);
            }
        }

    }

    /**
     * The image picked for the page's pickImage call goes back to the page's script.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mJavaScriptinterface.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        quit();
    }

    private void quit() {
        // Order matters: back-to-home mode takes precedence over mUrlGoBack and over history.
        // mCurrentUrl starts as mHomeUrl and is then assigned in onPageStarted, where about:blank is
        // mapped to mHomeUrl.
        if (mBack2Home) {
            if (!mCurrentUrl.equals(mHomeUrl)) {
                setUrl(mHomeUrl);

            } else {
                finish();
            }
            return;
        }


        // The value "exit" means a return URL from the page was already loaded by an earlier back
        // press, so the field is reset to empty and the screen closes.
        if("exit".equals(mJavaScriptinterface.mUrlGoBack)){
            mJavaScriptinterface.mUrlGoBack = "";
            finish();
            return;
        }

        // Any other non-empty value is expanded with Constants.getFullUrl and loaded, then
        // replaced by "exit". So a value of "coupon/list" loads that page on the first back press
        // and finishes on the second.
        if(!TextUtils.isEmpty(mJavaScriptinterface.mUrlGoBack)){
            setUrl(Constants.getFullUrl(mJavaScriptinterface.mUrlGoBack));
            mJavaScriptinterface.mUrlGoBack = "exit";
            return;
        }

        // Without a network connection, history is not walked and the screen simply closes.
        if (NetUtil.isConnected(this)) {
            if (mWebView.canGoBack()) {
                WebBackForwardList mWebBackForwardList = mWebView.copyBackForwardList();
                int nCurrPos = mWebBackForwardList.getCurrentIndex();
                String strCurrUrl = mWebBackForwardList.getCurrentItem().getUrl();
                // If the current entry is blank, the screen closes instead of going back.
                if (strCurrUrl.equalsIgnoreCase("about:blank")) {
                    finish();
                } else {
                    // Look for the nearest earlier entry that is neither the current page nor blank
                    boolean bFound = false;
                    int nPos = nCurrPos - 1;
                    while (nPos >= 0) {
                        String strItemUrl = mWebBackForwardList.getItemAtIndex(nPos).getUrl();
                        if (!strItemUrl.equals(strCurrUrl) && !strItemUrl.equalsIgnoreCase("about:blank")) {
                            bFound = true;
                            break;
                        } else {
                            nPos--;
                        }
                    }
                    // Example: with list [A, B, B] at index 2 (URL B), index 1 matches the current
                    // URL and is skipped, and index 0 (A) is found, so the jump is 0 - 2 = -2.
                    // With [B, B] at index 1, nothing qualifies, nPos falls to -1, is clamped to
                    // 0, and the screen finishes.
                    if (nPos < 0) {
                        nPos = 0;
                    }
                    if (!bFound && nPos == 0) {
                        finish();
                    } else {
                        // The client is flagged before the jump, so its next onPageStarted records
                        // the URL reached by this history move in mGoToBackUrl.
                        mWebViewClient.SetGoToBack();
                        mWebView.goBackOrForward(nPos - nCurrPos);
                    }
                }
            } else {
                finish();
            }

        } else {
            finish();
        }

    }


    private View.OnClickListener mOnPrintClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            PrintMenu menu = new PrintMenu(WebActivity.this);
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

    /**
     * Page titles "Voucher" and "Vouchers" map to a localized vouchers string, and "Coupon" and
     * "Coupons" map to a localized coupons string, all matched case-insensitively. Any other title
     * gives way to mTitle when it is non-empty. For example, "coupons" shows R.string.coupons,
     * while "Order" shows mTitle if one was given, else "Order".
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages arriving after mWebView is gone, or while there is no header, are dropped.
            if (msg.what == MSG_WEB_GET_TITLE && mWebView != null && getViewHeader() != null) {
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    String title = bundle.getString("title");
                    if (!TextUtils.isEmpty(title)) {
                        if (!title.equalsIgnoreCase("Vouchers") && !title.equalsIgnoreCase("Voucher")) {
                            if (!title.equalsIgnoreCase("Coupons") && !title.equalsIgnoreCase("Coupon")) {
                                if(!TextUtils.isEmpty(mTitle))
                                    setCenterTitle(mTitle);

                                else {
                                    setCenterTitle(title);
                                }
                            } else {
                                setCenterTitle(getString(R.string.coupons));
                            }
                        } else {
                            setCenterTitle(getString(R.string.vouchers));
                        }
                    }
                }
            }
        }
    };


    /**
     * Tracks a single history jump. SetGoToBack arms mbGoToBack, the next onPageStarted turns it
     * into mGoToBackUrl, and the following page start, finish or error clears it again.
     */
    public class MyWebViewClient extends WebViewEx.WebViewClientEx {
        private String mGoToBackUrl = null;
        private boolean mbGoToBack = false;

        public MyWebViewClient(WebViewEx view) {
            super(view);
        }

        public void SetGoToBack() {
            mbGoToBack = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (null != mGoToBackUrl) {
                mGoToBackUrl = null;
            }
            // Posting view.getTitle() here updates the header even on a load where onReceivedTitle
            // was not called.
            if (null != view && null != view.getTitle() && !TextUtils.isEmpty(view.getTitle())) {
                Message message = new Message();
                message.what = MSG_WEB_GET_TITLE;
                Bundle bundle = new Bundle();
                bundle.putString("title", view.getTitle());
                message.setData(bundle);
                mHandler.sendMessage(message);
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (mbGoToBack) {
                mbGoToBack = false;
                mGoToBackUrl = url;
            } else if (null != mGoToBackUrl) {
                mGoToBackUrl = null;
            }

            super.onPageStarted(view, url, favicon);

            // about:blank is recorded as the home URL, so in back-to-home mode a blank page makes
            // quit finish rather than reload home.
            if (url.equalsIgnoreCase("about:blank")) {
                mCurrentUrl = mHomeUrl;
            } else {
                mCurrentUrl = url;
            }



        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (null != mGoToBackUrl) {
                mGoToBackUrl = null;
            }

            // On a load error with a non-empty failing URL, the same view loads
            // Constants.getNetworkErrorHtml. mCurrentUrl then follows whatever onPageStarted
            // reports for that load.
            if (!TextUtils.isEmpty(failingUrl)) {
                view.loadUrl(Constants.getNetworkErrorHtml());

            }
        }
    }
}
